/*
 * Events a PIN flow reports; only Submitted, Error and the deletion event carry data.
 */
package io.alnelio.android.core.common.ui

sealed class PinEvent {
    data class Submitted(val pin: String) : PinEvent()
    object Cancelled : PinEvent()
    object Complete : PinEvent()
    data class Error(val message: String) : PinEvent()

    data class ProfileDeletedOnTooManyFailedAttempts(val profileName: String) : PinEvent()
}
