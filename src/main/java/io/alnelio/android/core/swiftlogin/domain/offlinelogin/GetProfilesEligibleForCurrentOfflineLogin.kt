/*
 * Declares the use case that lists profiles usable for offline login in one organization; callers
 * pass a GetProfilesRequest and branch on Success with a profile list, NoProfileFound, or Error
 * with a message.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin

interface GetProfilesEligibleForCurrentOfflineLogin {
    sealed class GetProfilesResult {
        data class Success(val profiles: List<ProfileEligibleForOfflineLogin>): GetProfilesResult() {
            data class ProfileEligibleForOfflineLogin(val id: Long, val name: String)
        }

        object NoProfileFound : GetProfilesResult()

        data class Error(val message: String): GetProfilesResult()
    }

    suspend operator fun invoke(getProfilesRequest: GetProfilesRequest): GetProfilesResult

    data class GetProfilesRequest(val organizationId: String)
}
