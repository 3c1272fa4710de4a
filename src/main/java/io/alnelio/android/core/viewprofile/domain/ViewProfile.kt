/*
 * Declares a suspend use case that looks up a profile by id and returns either its display details
 * together with its key pair status, or an error message. Callers invoke the object directly.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus
import io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails

interface ViewProfile {

    suspend operator fun invoke(
        viewProfileRequest: ViewProfileRequest
    ) : ViewProfileResult

    data class ViewProfileRequest(
        val profileId: Long
    )

    sealed class ViewProfileResult {
        data class Success(
            val profileDisplayDetails: ProfileDisplayDetails,
            val profileKeyPairStatus: ProfileKeyPairStatus
        ) : ViewProfileResult() {
            data class ProfileDetails(
                val id: Long,
                val name: String,
                val organizationName: String,
                val userFullName: String
            )
        }
        /**
         * Failures come back as this value rather than as a thrown exception, so callers branch on
         * the sealed result.
         */
        data class Error(val message: String): ViewProfileResult()
    }

}
