/*
 * Defines the request and the sealed result for loading a profile's stored signing keys. The
 * result is NoSigningKeysFound, a Success listing each key's public key string and key id, or an
 * Error with a message.
 */
package io.alnelio.android.core.viewprofile.domain

interface GetSigningKeysFromDB {

    data class GetSigningKeyFromDBRequest(
        val profileId: Long
    )

    sealed class GetSigningKeyFromDBResult {

        object NoSigningKeysFound: GetSigningKeyFromDBResult()

        data class Success(
            var SigningKeys : MutableList<SigningKeysAvailableInDB>
        ): GetSigningKeyFromDBResult() {

            data class SigningKeysAvailableInDB (
                val publickey: String,
                val keyId   : String
            )
        }

        data class Error(val message: String) : GetSigningKeyFromDBResult()
    }

    suspend operator fun invoke(
        getSigningKeyRequest: GetSigningKeyFromDBRequest
    ): GetSigningKeyFromDBResult

}
