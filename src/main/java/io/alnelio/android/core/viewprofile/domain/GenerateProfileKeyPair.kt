/*
 * Declares the contract for generating a profile key pair from a profile id and PIN, with success,
 * error-message and incorrect-PIN outcomes.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus

/**
 * Generates a key pair for the profile
 */
@Deprecated("Generation is being done while saving profile.")
interface GenerateProfileKeyPair {

    suspend operator fun invoke(profileKeyPairGenerationRequest: ProfileKeyPairGenerationRequest): ProfileKeyPairGenerationResult

    data class ProfileKeyPairGenerationRequest(
        val profileId: Long,
        val profilePin: String
    )

    sealed class ProfileKeyPairGenerationResult {
        data class Success(val profileKeyPairStatus: ProfileKeyPairStatus.Generated) :
            ProfileKeyPairGenerationResult()

        data class Error(val message: String) : ProfileKeyPairGenerationResult()
        /**
         * Single shared instance for a PIN that does not unlock the profile, carrying no data.
         */
        object PinIsIncorrect: ProfileKeyPairGenerationResult()
    }
}
