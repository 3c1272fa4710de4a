/*
 * Declares a suspending, callable contract that turns a raw input string into the fields needed to
 * add a profile, or reports the string as invalid; callers invoke it with a request and branch on
 * the sealed result.
 */
package io.alnelio.android.core.addprofile.domain

interface ParseAddProfileData {

    suspend operator fun invoke(request: ParseAddProfileDataRequest): ParseAddProfileDataResult

    data class ParseAddProfileDataRequest(val inputData: String)

    sealed class ParseAddProfileDataResult {
        data class Success(val addProfileData: AddProfileData) : ParseAddProfileDataResult() {
            data class AddProfileData(
                val organizationId: String,
                val userFullName: String,
                val userPersonalEmail: String,
                val userCorporateEmail: String,
                val userPhone: String
            )
        }

        /**
         * Carries the rejected input string back to the caller.
         */
        data class DataIsInvalid(val data: String) : ParseAddProfileDataResult()
    }
}
