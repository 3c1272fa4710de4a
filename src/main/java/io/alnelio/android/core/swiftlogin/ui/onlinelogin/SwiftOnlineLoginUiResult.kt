/*
 * Reports only whether an online login attempt succeeded or failed, with no detail.
 */
package io.alnelio.android.core.swiftlogin.ui.onlinelogin

sealed class SwiftOnlineLoginUiResult {
    object Success : SwiftOnlineLoginUiResult()
    object Failure : SwiftOnlineLoginUiResult()
}
