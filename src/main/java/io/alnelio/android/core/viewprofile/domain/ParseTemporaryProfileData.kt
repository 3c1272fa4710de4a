/*
 * Declares a suspending parser that turns a raw string into temporary profile data. It returns
 * either the parsed data or the input string it rejected.
 */
package io.alnelio.android.core.viewprofile.domain

interface ParseTemporaryProfileData {
    sealed class ParseTemporaryProfileDataResult {
        data class Success(val tempProfileData: TemporaryProfileData) : ParseTemporaryProfileDataResult()
        /**
         * This failure case carries the rejected string itself, not an error message.
         */
        data class InvalidData(val data: String) : ParseTemporaryProfileDataResult()
    }

    data class ParseTemporaryProfileDataRequest(
        val tempProfileData: String
    )

    suspend operator fun invoke(parseTemporaryProfileDataRequest: ParseTemporaryProfileDataRequest): ParseTemporaryProfileDataResult
}
