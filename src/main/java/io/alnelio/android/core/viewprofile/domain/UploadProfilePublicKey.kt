/*
 * Defines an invocable suspending use case that takes a profile id and its PIN and returns one of
 * three outcomes: an incorrect PIN, success, or an error message.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus

interface UploadProfilePublicKey {

    suspend operator fun invoke(
        uploadProfilePublicKeyRequest: UploadProfilePublicKeyRequest,
    ): UploadProfilePublicKeyResult

    data class UploadProfilePublicKeyRequest(
        val profileId: Long,
        val profilePin: String,
    )

    sealed class UploadProfilePublicKeyResult {
        object PinIsIncorrect : UploadProfilePublicKeyResult()

        /**
         * Success only accepts the Generated case of ProfileKeyPairStatus, so no other key-pair
         * state can be reported here.
         */
        data class Success(val profileKeyPairStatus: ProfileKeyPairStatus.Generated) : UploadProfilePublicKeyResult()

        data class Error(val message: String) : UploadProfilePublicKeyResult()
    }
}
