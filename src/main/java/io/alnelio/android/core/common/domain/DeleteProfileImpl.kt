/*
 * Deletes a profile on a work dispatcher. It looks up the profile's organization, removes the
 * profile and its role records, then deletes the organization detail once no profiles remain under
 * it. Any exception is caught and returned as an Error result instead of propagating.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.common.domain.DeleteProfile.DeleteProfileRequest
import io.alnelio.android.core.common.domain.DeleteProfile.DeleteProfileResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteProfileImpl(
    private val profileDatabase: ProfileDatabase,
    private val organizationDetailDatabase: OrganizationDetailDatabase,
    private val profileRoleDatabase: ProfileRoleDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : DeleteProfile {

    override suspend fun invoke(deleteProfileRequest: DeleteProfileRequest): DeleteProfileResult {
        return withContext(workDispatcher) {
            try {
                val profileId = deleteProfileRequest.profileId
                // The organization id is read before the profile is deleted, because this lookup
                // goes through the profile itself.
                val organizationId = profileDatabase.getOrganizationIdOfProfile(profileId)
                profileDatabase.deleteProfileHavingId(profileId)
                profileRoleDatabase.deleteRecords(profileId)

                // The count is taken after the deletion, so zero means the removed profile was the
                // last one; for example, two profiles before leaves one, and the organization is
                // kept.
                val numberOfProfilesWithOrganizationId = profileDatabase.getNumberOfProfilesHavingOrganizationId(organizationId)
                if (numberOfProfilesWithOrganizationId <= 0) {
                    // No profiles under organization
                    organizationDetailDatabase.delete(organizationId)
                }
                DeleteProfileResult.Success
            } catch (e: Exception) {
                e.printStackTrace()
                DeleteProfileResult.Error(e.localizedMessage ?: "Failed to delete profile")
            }
        }
    }
}
