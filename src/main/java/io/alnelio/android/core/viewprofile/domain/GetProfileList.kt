/*
 * Defines the use-case contract that, for a given profileID, suspends and returns either Success
 * with a list of tempProfile entries or Error with a message.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.viewprofile.ui.tempProfile

interface GetProfileList {

    data class GetProfileListRequest(
        val profileID: Long,
    )


    sealed class GetProfileListResult {
        data class Success(
            val profileData: List<tempProfile>
        ) : GetProfileListResult()

        data class Error(val message: String) : GetProfileListResult()
    }

    suspend operator fun invoke(getProfileListRequest: GetProfileListRequest): GetProfileListResult
}
