/*
 * Defines the contract for uploading a profile's Ed25519 signing public key, where the PIN unlocks
 * the profile. The outcome is a Generated status on success, an error message, or an incorrect
 * PIN.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.Ed25519KeyPairGenerator.Ed25519KeyPair
import io.alnelio.android.core.common.domain.dto.SigningKeyPairStatus

interface UploadSigningPublicKey {
    suspend operator fun invoke(uploadSigningPublicLKeyRequest: UploadSigningPublicLKeyRequest):
        UploadSigningKeyResult

    data class UploadSigningPublicLKeyRequest(
        val keypair: Ed25519KeyPair,
        val profileId: Long,
        val profilePin: String
    )

    sealed class UploadSigningKeyResult {
        data class Success(val signingKeyPairStaus: SigningKeyPairStatus.Generated) : UploadSigningKeyResult()
        data class Error(val message: String) : UploadSigningKeyResult()
        object PinIsIncorrect : UploadSigningKeyResult()
    }
}
