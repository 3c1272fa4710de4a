/*
 * Declares the contract for checking an ongoing profile registration against an OSM code. It
 * returns either the registration to carry forward or an error message.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration
import io.alnelio.android.core.common.domain.dto.OSMCode

interface VerifyRegistration {
    sealed class VerifyRegistrationResult {
        data class Error(val message: String) : VerifyRegistrationResult()
        data class Success(
            val ongoingProfileRegistration: OngoingProfileRegistration
        ) : VerifyRegistrationResult()
    }

    suspend operator fun invoke(
        ongoingProfileRegistration: OngoingProfileRegistration,
        osmCode: OSMCode
    ): VerifyRegistrationResult
}
