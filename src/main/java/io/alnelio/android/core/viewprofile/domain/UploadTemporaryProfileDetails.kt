/*
 * Declares the contract for sending a profile's temporary details and for activating or
 * deactivating it. Every request carries the profile id and its PIN. Each call returns a sealed
 * result, so wrong PINs and other failures come back as values that callers match with `when`,
 * rather than as exceptions.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.viewprofile.ui.tempProfile

interface UploadTemporaryProfileDetails {

    /**
     * Because this is an `operator fun invoke`, an instance can be called directly as a function
     * with the request.
     */
    suspend operator fun invoke(uploadTemporaryProfileDetailsRequest: UploadTemporaryProfileDetailsRequest): UploadTemporaryProfileDetailsResult

    suspend fun activateProfile(activateProfile: ActivateProfileRequest): UploadTemporaryProfileDetails.ActivateProfileResult

    suspend fun deActivateProfile(deActivateProfileRequest: DeActivateProfileRequest): UploadTemporaryProfileDetails.deActivateProfileResult

    data class UploadTemporaryProfileDetailsRequest(
        val profileId: Long,
        val profilePin: String,
        val temporaryProfileData :  TemporaryProfileData
    )

    /**
     * Unlike the upload request, this request and the deactivate request carry a `tempProfile`
     * from the UI package.
     */
    data class ActivateProfileRequest(
        val profileId: Long,
        val profilePin: String,
        val temporaryProfileData: tempProfile
    )

    data class DeActivateProfileRequest(
        val profileId: Long,
        val profilePin: String,
        val temporaryProfileData: tempProfile
    )

    sealed class UploadTemporaryProfileDetailsResult {
        object Success : UploadTemporaryProfileDetailsResult()

        object PinIsIncorrect : UploadTemporaryProfileDetailsResult()

        data class Error(val message: String) : UploadTemporaryProfileDetailsResult()
    }

    sealed class ActivateProfileResult {
        object Success : ActivateProfileResult()

        object PinIsIncorrect : ActivateProfileResult()

        data class Error(val message: String) : ActivateProfileResult()
    }

    /**
     * This has the same three outcomes as ActivateProfileResult but is a separate type, so a
     * `when` over one cannot match the other's cases.
     */
    sealed class deActivateProfileResult {
        object Success : deActivateProfileResult()

        object PinIsIncorrect : deActivateProfileResult()

        data class Error(val message: String) : deActivateProfileResult()
    }
}
