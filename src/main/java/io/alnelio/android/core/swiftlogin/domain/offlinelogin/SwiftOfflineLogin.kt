/*
 * Declares the contract for an offline profile login: a request holding the profile id, PIN,
 * offline token and an optional role goes to a suspending call that returns a sealed result.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin

import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole

interface SwiftOfflineLogin {
    data class SwiftOfflineLoginRequest(
        val profileId: Long,
        val profilePin: String,
        val loginToken: SwiftLoginToken.SwiftOfflineLoginToken,
        val selectedRole: SwiftLoginRole?,
    )

    /**
     * Callers can match on these cases exhaustively; only Success and Error carry data.
     */
    sealed class SwiftOfflineLoginResult {
        data class Success(val loginCode: String) : SwiftOfflineLoginResult()

        data class Error(val message: String) : SwiftOfflineLoginResult()

        object PinIsIncorrect : SwiftOfflineLoginResult()

        object FailedToDecryptChallenge : SwiftOfflineLoginResult()
    }

    /**
     * As an operator, an implementation is called like a function, e.g. offlineLogin(request).
     */
    suspend operator fun invoke(
        swiftOfflineLoginRequest: SwiftOfflineLoginRequest
    ): SwiftOfflineLoginResult
}
