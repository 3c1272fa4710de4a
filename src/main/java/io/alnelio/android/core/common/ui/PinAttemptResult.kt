/*
 * Two singleton outcomes a PIN check reports: correct or incorrect.
 */
package io.alnelio.android.core.common.ui

sealed class PinAttemptResult {
    object PinIsIncorrect : PinAttemptResult()
    object PinIsCorrect : PinAttemptResult()
}
