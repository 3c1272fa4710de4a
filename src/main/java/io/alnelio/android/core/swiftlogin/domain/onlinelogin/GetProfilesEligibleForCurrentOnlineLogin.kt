/*
 * Declares the contract for fetching the profiles eligible for the current online login. The
 * request carries an organization public id and the required dataset ids. The result is a profile
 * list with its organization id, a no-profile marker, or an error message.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

interface GetProfilesEligibleForCurrentOnlineLogin {
    suspend operator fun invoke(getProfilesRequest: GetProfilesRequest): GetProfilesResult

    sealed class GetProfilesResult {
        data class Success(
            val profiles: List<ProfileEligibleForOnlineLogin>,
            val loginOrganizationId: String
        ) : GetProfilesResult() {
            data class ProfileEligibleForOnlineLogin(
                val id: Long,
                val name: String
            )
        }
        object NoProfileFound : GetProfilesResult()
        data class Error(val message: String) : GetProfilesResult()
    }

    data class GetProfilesRequest(
        val organizationPublicId: String,
        val requiredDatasetsIds: List<String>
    )
}
