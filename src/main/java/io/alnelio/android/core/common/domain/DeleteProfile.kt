/*
 * Use-case contract for deleting a profile by id, called as a function, reporting either success
 * or an error message.
 */
package io.alnelio.android.core.common.domain

interface DeleteProfile {

    data class DeleteProfileRequest(
        val profileId: Long,
    )

    sealed class DeleteProfileResult {
        object Success : DeleteProfileResult()
        data class Error(val message: String) : DeleteProfileResult()
    }

    suspend operator fun invoke(deleteProfileRequest: DeleteProfileRequest): DeleteProfileResult
}
