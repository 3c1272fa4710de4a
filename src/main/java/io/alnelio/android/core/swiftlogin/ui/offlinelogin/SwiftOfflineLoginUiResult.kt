/*
 * Result of an offline login: a login code, or failure.
 */
package io.alnelio.android.core.swiftlogin.ui.offlinelogin

sealed class SwiftOfflineLoginUiResult {
    data class Success(val loginCode: String) : SwiftOfflineLoginUiResult()
    object Failure : SwiftOfflineLoginUiResult()
}
