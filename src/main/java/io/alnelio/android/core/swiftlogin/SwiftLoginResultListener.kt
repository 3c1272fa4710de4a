package io.alnelio.android.core.swiftlogin

/**
 * Interface that defines [onSwiftLoginResult] method to receive each [SwiftLoginResult] as callback.
 */
interface SwiftLoginResultListener {
    fun onSwiftLoginResult(result: SwiftLoginResult)

    /**
     * Possible results when login with Swift Login process complete
     *
     * [Success] User has been logged in successfully.
     *
     * [Cancelled] The login process was cancelled.
     *
     * [PinAttemptsLimitReached] Max limit of PIN login attempts was reached for current account profile.
     *
     * [Failed] General purpose fail result.
     */
    sealed class SwiftLoginResult {
        object Success : SwiftLoginResult()
        object Cancelled : SwiftLoginResult()
        data class PinAttemptsLimitReached(val profileName: String) : SwiftLoginResult()
        object Failed : SwiftLoginResult()
    }
}
