package io.alnelio.android.core.swiftlogin.domain.onlinelogin

import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole

/**
 * Performs a swift online login for a profile.
 * Returns Success, PinIsIncorrect or an Error with a message
 */
interface SwiftOnlineLogin {

    suspend operator fun invoke(swiftOnlineLoginRequest: SwiftOnlineLoginRequest): SwiftOnlineLoginResult

    sealed class SwiftOnlineLoginResult {
        data class Error(val message: String) : SwiftOnlineLoginResult()
        /**
         * A wrong PIN has its own result, apart from Error, so callers can tell it apart without
         * reading a message.
         */
        object PinIsIncorrect : SwiftOnlineLoginResult()
        object Success : SwiftOnlineLoginResult()
    }

    /**
     * loginToken must be the online kind of SwiftLoginToken; selectedRole may be null.
     */
    data class SwiftOnlineLoginRequest(
        val profileId: Long,
        val profilePin: String,
        val organizationId: String,
        val loginToken: SwiftLoginToken.SwiftOnlineLoginToken,
        val selectedRole: SwiftLoginRole?,
    )
}
