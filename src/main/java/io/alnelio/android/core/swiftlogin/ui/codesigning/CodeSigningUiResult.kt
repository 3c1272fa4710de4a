/*
 * Defines the two outcomes that end a code-signing flow: success or failure.
 */
package io.alnelio.android.core.swiftlogin.ui.codesigning

internal sealed class CodeSigningUiResult {
    object Success : CodeSigningUiResult()
    object Failure : CodeSigningUiResult()
}
