/*
 * Declares suspending calls to request temporary profile details and to activate or deactivate a
 * profile. Each call takes its own request data class and returns its own sealed result, either a
 * data-less Success or an Error carrying a message, so callers branch with an exhaustive when.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData

interface TemporaryProfileDetailsRequestor {

    suspend fun request(temporaryProfileDetailsRequest: TemporaryProfileDetailsRequest): TemporaryProfileDetailsResult

    suspend fun ProfileActivation(profileActivationRequest: ProfileActivationRequest): profileActivationResult

    suspend fun ProfileDeActivation(profileDeActivationRequest: ProfileDeActivationRequest): profileDeActivationResult

    /**
     * Carries the organization, user and pidToken like the other requests, plus the datasets to
     * include, a socketID and a Hoastname.
     */
    data class TemporaryProfileDetailsRequest(
        val organizationId: String,
        val userId: String,
        val pidToken: String,
        val requiredDatasets: List<DatasetPublicIdAndData>,
        val socketID: String,
        val Hoastname: String
    )

    data class ProfileActivationRequest(
        val organizationId: String,
        val userId: String,
        val pidToken: String,
        val osmPublicID: String
    )
    /**
     * Has the same four fields as ProfileActivationRequest but is a separate type, so one cannot
     * be passed where the other is expected.
     */
    data class ProfileDeActivationRequest(
        val organizationId: String,
        val userId: String,
        val pidToken: String,
        val osmPublicID: String
    )

    /**
     * Success holds no payload, so a caller learns only that the request went through.
     */
    sealed class TemporaryProfileDetailsResult {
        object Success : TemporaryProfileDetailsResult()

        data class Error(val message: String) : TemporaryProfileDetailsResult()
    }

    sealed class profileActivationResult {
        object Success : profileActivationResult()

        data class Error(val message: String) : profileActivationResult()
    }

    sealed class profileDeActivationResult {
        object Success : profileDeActivationResult()

        data class Error(val message: String) : profileDeActivationResult()
    }
}
