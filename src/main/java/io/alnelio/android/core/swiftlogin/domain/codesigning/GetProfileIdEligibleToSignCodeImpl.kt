/*
 * Looks up the profile id stored for a signing key on workDispatcher, which defaults to
 * Dispatchers.Default, and wraps the id in Success.
 */
package io.alnelio.android.core.swiftlogin.domain.codesigning

import io.alnelio.android.core.common.domain.SigningKeyPairDatabase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetProfileIdEligibleToSignCodeImpl(
    private val signingKeyPairDatabase: SigningKeyPairDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : GetProfileIdEligibleToSignCode {

    override suspend fun invoke(
        getProfileIdEligibleToSignCodeRequest: GetProfileIdEligibleToSignCode.GetProfileIdEligibleToSignCodeRequest
    ): GetProfileIdEligibleToSignCode.GetProfileIdEligibleToSignCodeResult {
        return withContext(workDispatcher) {
            try {
                // A null id from getProfileId makes !! throw. That exception, and any other
                // exception from the lookup, is printed and reported as Error with the fixed text
                // "Key Id Does Not Match", so a missing key and a database failure look the same
                // to the caller.
                GetProfileIdEligibleToSignCode.GetProfileIdEligibleToSignCodeResult.Success(
                    profileId = signingKeyPairDatabase.getProfileId(getProfileIdEligibleToSignCodeRequest.keyId)!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
                GetProfileIdEligibleToSignCode.GetProfileIdEligibleToSignCodeResult.Error("Key Id Does Not Match")
            }
        }
    }
}
