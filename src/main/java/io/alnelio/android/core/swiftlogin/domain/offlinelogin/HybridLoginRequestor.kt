/*
 * Declares the operation that submits a hybrid login for a user in an organization, carrying a
 * pidToken, the datasets to supply, and an optional role and request id; it answers Success or
 * Error with a message.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole

interface HybridLoginRequestor {
    sealed class HybridLoginResult {
        object Success : HybridLoginResult()

        data class Error(val message: String): HybridLoginResult()
    }

    suspend fun request(hybridLoginRequest: HybridLoginRequest): HybridLoginResult

    data class HybridLoginRequest(
        val organizationId: String,
        val userId: String,
        val pidToken: String,
        val requestId: String?,

        val requiredDataset: List<DatasetPublicIdAndData>,
        val selectedRole: SwiftLoginRole?,
    )
}
