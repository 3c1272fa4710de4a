/*
 * Defines the contract for saving an ongoing registration as a named, PIN-protected profile: it
 * returns the new profile id on success, or a taken name, blank PIN or error.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration

internal interface SaveProfile {

    sealed class SaveProfileResult {
        data class Success(val profileId: Long) : SaveProfileResult()

        data class Error(val message: String) : SaveProfileResult()

        object NameAlreadyExists : SaveProfileResult()

        object PinIsBlank : SaveProfileResult()
    }

    suspend operator fun invoke(
        profileName: String,
        profilePin: String,
        ongoingProfileRegistration: OngoingProfileRegistration,
    ): SaveProfileResult
}
