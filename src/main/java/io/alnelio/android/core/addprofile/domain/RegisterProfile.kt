/*
 * Declares the use case that registers a profile for an organization from its primary dataset and
 * country code, returning an on-screen code with the ongoing registration state,
 * AlreadyRegistered, or an error message.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration
import io.alnelio.android.core.common.domain.dto.PrimaryDataset

interface RegisterProfile {
    sealed class RegisterProfileResult {
        data class Success(
            val onscreenCode: String,
            val ongoingProfileRegistration: OngoingProfileRegistration
        ) : RegisterProfileResult()

        object AlreadyRegistered : RegisterProfileResult()
        data class Error(val message: String) : RegisterProfileResult()
    }

    suspend operator fun invoke(
        organizationId: String,
        primaryDataset: PrimaryDataset,
        countryCode: String
    ): RegisterProfileResult
}
