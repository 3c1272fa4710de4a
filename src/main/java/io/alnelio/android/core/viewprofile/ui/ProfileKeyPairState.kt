/*
 * Profile key pair is either not generated, or generated with upload flag.
 */
package io.alnelio.android.core.viewprofile.ui

sealed class ProfileKeyPairState {
    object KeyPairNotGenerated : ProfileKeyPairState()

    data class KeyPairGenerated(val publicKeyUploaded: Boolean) : ProfileKeyPairState()
}
