/*
 * Finds profiles in the requested organization whose public key is recorded as uploaded, running
 * all lookups on workDispatcher, which is Dispatchers.Default unless one is injected. Ids and
 * names come from profileDatabase, then each id's upload status is read from
 * profileKeyPairDatabase; any exception becomes an Error result rather than escaping to the
 * caller.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin

import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.GetProfilesEligibleForCurrentOfflineLogin.GetProfilesRequest
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GetProfilesEligibleForCurrentOfflineLoginImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileKeyPairDatabase: ProfileKeyPairDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
): GetProfilesEligibleForCurrentOfflineLogin {
    override suspend fun invoke(getProfilesRequest: GetProfilesRequest): GetProfilesResult {
        return withContext(workDispatcher) {
            try {
            val profilesFromSameOrg: List<ProfileDatabase.ProfileIdAndName> = profileDatabase.getIdNameOfProfilesHavingOrganizationId(getProfilesRequest.organizationId)
            // An empty organization returns at once, skipping every key-pair lookup.
            if (profilesFromSameOrg.isEmpty()) {
                return@withContext GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.NoProfileFound
            }
            val keyUploadedProfiles = profilesFromSameOrg.mapNotNull { idName ->
                val uploadStatus = profileKeyPairDatabase.getUploadStatusOfProfilePublicKey(idName.id)
                // A null status counts the same as uploaded == false, so the profile is dropped;
                // for example, statuses true, null and false keep only the first profile.
                if (uploadStatus?.uploaded == true) {
                    GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.Success.ProfileEligibleForOfflineLogin(
                        id = idName.id,
                        name = idName.name
                    )
                } else {
                    null
                }
            }
                // When profiles exist but none has an uploaded key, the result is NoProfileFound
                // too, so Success never carries an empty list.
                if (keyUploadedProfiles.isEmpty()) {
                    return@withContext GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.NoProfileFound
                }
                return@withContext GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.Success(keyUploadedProfiles)
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Falls back to a fixed message when the exception has no localized message.
                return@withContext GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.Error(ex.localizedMessage ?: "Failed to load profiles")
            }

        }
    }
}
