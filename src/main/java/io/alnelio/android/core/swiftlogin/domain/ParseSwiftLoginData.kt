/*
 * Defines a suspending parse contract: a request wrapping one raw string yields a sealed result,
 * either success with a token or invalid data.
 */
package io.alnelio.android.core.swiftlogin.domain

interface ParseSwiftLoginData {

    suspend operator fun invoke(request: ParseSwiftLoginDataRequest): ParseSwiftLoginDataResult

    sealed class ParseSwiftLoginDataResult {
        data class Success(val swiftLoginToken: SwiftLoginToken) : ParseSwiftLoginDataResult()
        /**
         * Failure is returned as a value holding a string, not thrown.
         */
        data class InvalidData(val data: String) : ParseSwiftLoginDataResult()
    }

    data class ParseSwiftLoginDataRequest(val swiftLoginData: String)
}
