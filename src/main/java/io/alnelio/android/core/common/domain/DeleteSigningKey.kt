/*
 * Contract for deleting a profile's signing key by key id; the request carries the profile PIN,
 * and a wrong PIN is reported as PinIsIncorrect, separate from Error.
 */
package io.alnelio.android.core.common.domain

interface DeleteSigningKey {

    data class DeletesigningKeyRequest(
        val profileId: Long,
        val profilePin: String,
        val keyId: String,
    )

    sealed class DeleteSigningKeyResult {
        object Success : DeleteSigningKeyResult()
        data class Error(val message: String) : DeleteSigningKeyResult()
        object PinIsIncorrect : DeleteSigningKeyResult()
    }

    suspend operator fun invoke(deletesigningKeyRequest: DeletesigningKeyRequest): DeleteSigningKeyResult
}
