/*
 * Defines how an online login request is sent: a caller builds OnlineLoginRequest, awaits the
 * suspending request, and branches on the sealed result, Success or Error with a message.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole
import java.security.NoSuchAlgorithmException

/**
 * Sends an online login request and reports whether it succeeded
 */
interface OnlineLoginRequestor {

    /**
     * Implementations may throw NoSuchAlgorithmException rather than return Error, so callers must
     * catch it.
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun request(onlineLoginRequest: OnlineLoginRequest): OnlineLoginResult

    /**
     * Sealed, so a when over the result needs no else branch.
     */
    sealed class OnlineLoginResult {
        object Success : OnlineLoginResult()

        data class Error(val message: String) : OnlineLoginResult()
    }
    data class OnlineLoginRequest(
        val swiftOnlineLoginStart: String,
        val authenticationId: String,
        val organizationId: String,
        val userId: String,
        val pidToken: String,
        val requiredDatasets: List<DatasetPublicIdAndData>,
        val trustLevel: String?,
        val totalScore: String?,
        val version: String?,
        val machineIdHash: String?,
        val requiredApproleIds : List<String>,
        val selectedRole: SwiftLoginRole?
    )
}
