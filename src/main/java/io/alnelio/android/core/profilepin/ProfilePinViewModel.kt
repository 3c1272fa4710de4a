/*
 * Runs PIN entry for one profile: validatePin trims the input and either emits it through
 * submitPinEvent or posts a user message, and the caller then reports the outcome through
 * recordCorrectPinAttempt or recordIncorrectPinAttempt. A correct attempt resets the profile's
 * failed-attempt count and emits Complete. An incorrect one increments the count and then shows
 * the incorrect-PIN message, deletes the profile, or emits an error, depending on the result.
 * Every outcome is wrapped in a one-shot Event, and processing is true while the incorrect-attempt
 * and deletion calls run.
 */
package io.alnelio.android.core.profilepin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.alnelio.android.core.common.domain.BruteForceProtection
import io.alnelio.android.core.common.domain.DeleteProfile
import io.alnelio.android.core.common.util.Event
import kotlinx.coroutines.launch

class ProfilePinViewModel(
    val profileId: Long,
    val profileName: String,
    private val bruteForceProtection: BruteForceProtection,
    private val deleteProfile: DeleteProfile
) : ViewModel() {

    private val _processing = MutableLiveData<Boolean>()
    val processing: LiveData<Boolean> = _processing

    private val _incorrectPinMessage = MutableLiveData<Event<Unit>>()
    val incorrectPinMessage: LiveData<Event<Unit>> = _incorrectPinMessage

    private val _profilePinResult = MutableLiveData<Event<ProfilePinResult>>()
    val profilePinResult: LiveData<Event<ProfilePinResult>> = _profilePinResult

    private val _userMessage = MutableLiveData<Event<String>>()
    val userMessage: LiveData<Event<String>> = _userMessage

    private val _submitPinEvent = MutableLiveData<Event<String>>()
    val submitPinEvent: LiveData<Event<String>> = _submitPinEvent

    fun validatePin(pin: String) {
        // Only the trimmed length is checked, so " 1234 " is emitted as "1234" while "123" posts
        // the message instead.
        val validPin = pin.trim()
        if (validPin.length == 4) {
            _submitPinEvent.postValue(Event(validPin))
            return
        }

        _userMessage.postValue(Event("PIN must be 4 digits"))
    }

    fun recordCorrectPinAttempt() {
        viewModelScope.launch {
            bruteForceProtection.resetFailedAttempts(profileId)
            _profilePinResult.postValue(Event(ProfilePinResult.Complete))
        }
    }

    fun recordIncorrectPinAttempt() {
        viewModelScope.launch {
            // Setting value directly, rather than posting it, works because viewModelScope runs on
            // the main thread, so observers see true before the suspending call starts.
            _processing.value = true
            val result = bruteForceProtection.incrementFailedAttempt(profileId)
            _processing.value = false
            // A result matching none of these branches emits nothing, and processing is left
            // false.
            if(result == BruteForceProtection.IncrementFailedAttemptResult.Success) {
                _incorrectPinMessage.postValue(Event(Unit))
            } else if(result == BruteForceProtection.IncrementFailedAttemptResult.FailedAttemptLimitReached) {
                deleteProfile(profileId)
            } else if(result is BruteForceProtection.IncrementFailedAttemptResult.Error) {
                _profilePinResult.postValue(Event(ProfilePinResult.Error(result.message)))
            }
        }
    }

    /**
     * Deletion runs in its own coroutine, so the deleted result is emitted only after the delete
     * request returns.
     */
    private fun deleteProfile(profileId: Long) {
        viewModelScope.launch {
            _processing.value = true
            deleteProfile.invoke(DeleteProfile.DeleteProfileRequest(profileId))
            _processing.value = false
            _profilePinResult.postValue(Event(ProfilePinResult.ProfileDeletedOnTooManyFailedAttempts))
        }
    }

    /**
     * Builds this view model from the captured arguments whatever modelClass is asked for, so the
     * unchecked cast holds only when it is requested as ProfilePinViewModel.
     */
    class Factory(
        private val profileId: Long,
        private val profileName: String,
        private val bruteForceProtection: BruteForceProtection,
        private val deleteProfile: DeleteProfile
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfilePinViewModel(
                profileId,
                profileName,
                bruteForceProtection,
                deleteProfile
            ) as T
        }
    }
}
