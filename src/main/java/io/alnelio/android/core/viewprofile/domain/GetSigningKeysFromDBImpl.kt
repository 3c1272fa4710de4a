/*
 * Loads a profile's signing key pairs from SigningKeyPairDatabase on workDispatcher. Each pair
 * becomes a SigningKeysAvailableInDB entry, in the order the database returns them. An empty list
 * becomes NoSigningKeysFound rather than an empty Success, and any exception becomes an Error
 * result.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.SigningKeyPairDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetSigningKeysFromDBImpl(
    private val signingKeyPairDatabase: SigningKeyPairDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : GetSigningKeysFromDB {

    override suspend operator fun invoke(
        getSigningKeyRequest: GetSigningKeysFromDB.GetSigningKeyFromDBRequest
    ): GetSigningKeysFromDB.GetSigningKeyFromDBResult = withContext(workDispatcher) {
        try {
            val signingKeys = signingKeyPairDatabase.getsigningkeypair(getSigningKeyRequest.profileId)
            val mySigningKeysList =
                mutableListOf<GetSigningKeysFromDB.GetSigningKeyFromDBResult.Success.SigningKeysAvailableInDB>()

            for (signingKeyPair in signingKeys) {

                val signingKey = GetSigningKeysFromDB.GetSigningKeyFromDBResult.Success.SigningKeysAvailableInDB(
                    publickey = signingKeyPair.publicKey.toString(),
                    keyId = signingKeyPair.keyId
                )
                mySigningKeysList.add(signingKey)
            }

            // Because the empty case is checked here, a Success built by this class holds at least
            // one key.
            if (mySigningKeysList.isEmpty()) {
                GetSigningKeysFromDB.GetSigningKeyFromDBResult.NoSigningKeysFound
            } else {
                GetSigningKeysFromDB.GetSigningKeyFromDBResult.Success(mySigningKeysList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If the exception has no localized message, the fixed fallback text is returned
            // instead.
            GetSigningKeysFromDB.GetSigningKeyFromDBResult.Error(e.localizedMessage ?: "Failed to load Signing Keys")
        }
    }
}
