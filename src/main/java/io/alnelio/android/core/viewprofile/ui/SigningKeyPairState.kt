/*
 * Same two states as ProfileKeyPairState, for a signing key pair.
 */
package io.alnelio.android.core.viewprofile.ui

sealed class SigningKeyPairState {
    object KeyPairNotGenerated : SigningKeyPairState()

    data class KeyPairGenerated(val publicKeyUploaded: Boolean) : SigningKeyPairState()
}
