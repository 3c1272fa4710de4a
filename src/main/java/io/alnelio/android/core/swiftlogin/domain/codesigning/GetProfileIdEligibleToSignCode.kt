/*
 * Declares the lookup of the profile that owns a signing key: the caller passes a keyId and gets
 * Success with the profile id, NoProfileIdFound, or Error with a message.
 */
package io.alnelio.android.core.swiftlogin.domain.codesigning

interface GetProfileIdEligibleToSignCode {

    data class GetProfileIdEligibleToSignCodeRequest(val keyId: String)

    sealed class GetProfileIdEligibleToSignCodeResult {

        data class Success(var profileId: Long) : GetProfileIdEligibleToSignCodeResult()

        object NoProfileIdFound : GetProfileIdEligibleToSignCodeResult()

        data class Error(val message: String) : GetProfileIdEligibleToSignCodeResult()

    }

    suspend operator fun invoke(
        getProfileIdEligibleToSignCodeRequest: GetProfileIdEligibleToSignCodeRequest
    ): GetProfileIdEligibleToSignCodeResult

}
