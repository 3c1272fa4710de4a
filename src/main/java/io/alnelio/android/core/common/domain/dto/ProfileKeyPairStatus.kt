/*
 * Profile key pair is either not generated, or generated with an upload flag.
 */
package io.alnelio.android.core.common.domain.dto

sealed class ProfileKeyPairStatus {
    data class Generated(val publicKeyUploaded: Boolean = false) : ProfileKeyPairStatus()
    object NotGenerated : ProfileKeyPairStatus()
}
