/*
 * Declares the contract for a code-signing step that takes a profile's id, name, PIN and signing
 * token and reports success, an error with a message, or an incorrect PIN.
 */
package io.alnelio.android.core.swiftlogin.domain.codesigning

import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken

interface codeSigning {
    suspend fun invoke(codeSigningRequest: CodeSigningRequest): CodeSigningResult

    data class CodeSigningRequest(
        val profileId: Long,
        val profileName: String,
        val profilePin: String,
        val codeSigningToken: SwiftLoginToken.CodeSigningToken
    )

    sealed class CodeSigningResult {
        object Success : CodeSigningResult()
        data class Error(val message: String) : CodeSigningResult()
        object PinIsIncorrect : CodeSigningResult()
    }
}
