/*
 * Reports how a code-signing attempt ended through one callback that takes a sealed result.
 */
package io.alnelio.android.core.swiftlogin

interface CodeSigningResultListener {

    fun onCodeSigningResult(result: CodeSigningResult)

    sealed class CodeSigningResult {
        object Cancelled: CodeSigningResult()
        object Failed: CodeSigningResult()
        object Success: CodeSigningResult()
        // This is the only outcome that carries data: the name of the profile whose PIN attempts
        // ran out.
        data class PinAttemptsLimitReached(
            val profileName: String
        ): CodeSigningResult()
    }
}
