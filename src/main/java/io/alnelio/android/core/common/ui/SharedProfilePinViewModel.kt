/*
 * Relays PIN activity between screens through two LiveData streams, and wraps each value in Event
 * so that an observer consumes it once. Every method uses postValue, so it can be called from any
 * thread. Delivery happens later on the main thread, and several posts made before then collapse
 * to the last one.
 */
package io.alnelio.android.core.common.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.alnelio.android.core.common.util.Event

class SharedProfilePinViewModel : ViewModel() {

    private val _pinEvent = MutableLiveData<Event<PinEvent>>()
    val pinEvent: LiveData<Event<PinEvent>> = _pinEvent

    /**
     * Kept apart from _pinEvent so that a check result never replaces a pending flow event.
     */
    private val _pinAttemptResult = MutableLiveData<Event<PinAttemptResult>>()
    val pinAttemptResult: LiveData<Event<PinAttemptResult>> = _pinAttemptResult

    fun submitPin(pin: String) {
        _pinEvent.postValue(Event(PinEvent.Submitted(pin)))
    }

    fun cancelPin() {
        _pinEvent.postValue(Event(PinEvent.Cancelled))
    }

    fun notifyProfileDeletedOnTooManyFailedAttempts(profileName: String) {
        _pinEvent.postValue(Event(PinEvent.ProfileDeletedOnTooManyFailedAttempts(profileName)))
    }

    fun notifyPinOperationCompleted() {
        _pinEvent.postValue(Event(PinEvent.Complete))
    }

    fun notifyPinOperationError(message: String) {
        _pinEvent.postValue(Event(PinEvent.Error(message)))
    }

    fun notifyCorrectPinAttempt() {
        _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
    }

    fun notifyIncorrectPinAttempt() {
        _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
    }

}
