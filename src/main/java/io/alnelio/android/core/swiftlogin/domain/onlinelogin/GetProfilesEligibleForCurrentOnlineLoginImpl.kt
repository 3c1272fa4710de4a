/*
 * Finds which locally stored profiles may take part in an online login for a given organization,
 * running all work on workDispatcher. The organization public id is first resolved to an
 * organization id, then that organization's profiles are fetched, and each profile is kept only if
 * all requested datasets are verified for it. Kept profiles come back in Success with the resolved
 * organization id. Every empty outcome becomes NoProfileFound, and any exception becomes Error.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.OrganizationDetailDatabase
import io.alnelio.android.core.common.domain.ProfileDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetProfilesEligibleForCurrentOnlineLoginImpl(
    private val profileDatabase: ProfileDatabase,
    private val datasetDatabase: DatasetDatabase,
    private val organizationDetailDatabase: OrganizationDetailDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : GetProfilesEligibleForCurrentOnlineLogin {
    override suspend fun invoke(
        getProfilesRequest: GetProfilesEligibleForCurrentOnlineLogin.GetProfilesRequest
    ): GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult = withContext(workDispatcher) {
        try {
            val organizationId = organizationDetailDatabase.getOrganizationId(
                getProfilesRequest.organizationPublicId,
            )
            // A null or blank id ends the search early as NoProfileFound, so profiles are never
            // queried for it.
            if (organizationId.isNullOrBlank()) {
                return@withContext GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.NoProfileFound
            }

            val profilesWithSameOrganizationId = profileDatabase
                .getIdNameOfProfilesHavingOrganizationId(organizationId)

            if (profilesWithSameOrganizationId.isEmpty()) {
                return@withContext GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.NoProfileFound
            }

            val verifiedProfiles = mutableListOf<
                    GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.Success.ProfileEligibleForOnlineLogin,
            >()

            // A profile qualifies only when its verified count equals this size: with three
            // required ids and two of them verified, the profile is skipped.
            val numberOfRequiredDatasets = getProfilesRequest.requiredDatasetsIds.size

            // Issues one dataset query per profile, in turn, so the result keeps the order
            // returned by the profile query.
            profilesWithSameOrganizationId.forEach { profile ->
                val availableVerifiedRequiredDatasets =
                    datasetDatabase.checkNumberOfDatasetsInGivenIdsThatAreVerified(
                        profileId = profile.id,
                        datasetsIds = getProfilesRequest.requiredDatasetsIds,
                    )
                if (numberOfRequiredDatasets == availableVerifiedRequiredDatasets) {
                    verifiedProfiles.add(
                        GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.Success.ProfileEligibleForOnlineLogin(
                            id = profile.id,
                            name = profile.name,
                        ),
                    )
                }
            }

            if (verifiedProfiles.isEmpty()) {
                return@withContext GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.NoProfileFound
            }

            return@withContext GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.Success(
                profiles = verifiedProfiles,
                loginOrganizationId = organizationId,
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Falls back to a fixed message when the exception has no localized message.
            return@withContext GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.Error(
                message = e.localizedMessage ?: "Failed to load profiles",
            )
        }
    }
}
