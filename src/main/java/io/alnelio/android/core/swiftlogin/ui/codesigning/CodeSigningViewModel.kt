/*
 * Runs a code-signing flow for one token, from profile lookup to the final result. On creation it
 * looks up the profile eligible for the token's key, loads that profile's display details, and
 * then emits a navigation event for PIN entry. Each entered PIN goes, with the profile and token,
 * to the signing use case. The outcome is stored in finalCodeSignResult and reported on
 * pinAttemptResult, while loginResult gets the final value only when the PIN flow calls back with
 * completion or error. Every use-case call sets processing to true before it and false after it,
 * and errors appear as one-shot user messages.
 */
package io.alnelio.android.core.swiftlogin.ui.codesigning

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.PinAttemptResult.PinIsCorrect
import io.alnelio.android.core.common.ui.PinAttemptResult.PinIsIncorrect
import io.alnelio.android.core.common.util.Event
import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken
import io.alnelio.android.core.swiftlogin.domain.codesigning.GetProfileIdEligibleToSignCode
import io.alnelio.android.core.swiftlogin.domain.codesigning.GetProfileIdEligibleToSignCode.GetProfileIdEligibleToSignCodeRequest
import io.alnelio.android.core.swiftlogin.domain.codesigning.GetProfileIdEligibleToSignCode.GetProfileIdEligibleToSignCodeResult
import io.alnelio.android.core.swiftlogin.domain.codesigning.codeSigning
import io.alnelio.android.core.swiftlogin.domain.codesigning.codeSigning.CodeSigningRequest
import io.alnelio.android.core.swiftlogin.domain.codesigning.codeSigning.CodeSigningResult
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken.CodeSigningUiToken
import io.alnelio.android.core.viewprofile.domain.ViewProfile
import io.alnelio.android.core.viewprofile.domain.ViewProfile.ViewProfileRequest
import io.alnelio.android.core.viewprofile.domain.ViewProfile.ViewProfileResult
import io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails

import kotlinx.coroutines.launch

internal class CodeSigningViewModel(
    private val codeSigningToken: CodeSigningUiToken,
    private val viewProfile: ViewProfile,
    private val getProfileIdEligibleToSignCode: GetProfileIdEligibleToSignCode,
    private val codeSigningUseCase: codeSigning
) : ViewModel() {
    /**
     * Holds the signing outcome between a PIN attempt and the end of the PIN flow. It stays null
     * if every attempt so far was an incorrect PIN.
     */
    private var finalCodeSignResult: CodeSigningUiResult? = null
    /**
     * Set only in the Success branch of loadProfiledetails. Reading it earlier, as getProfileName
     * and onProfilePinEntered do, throws UninitializedPropertyAccessException, so PIN handling
     * must follow the EnterProfilePin event.
     */
    private lateinit var profileDisplayDetails: ProfileDisplayDetails
    private val _processing = MutableLiveData<Boolean>()
    val processing: LiveData<Boolean> = _processing
    private val _userMessage = MutableLiveData<Event<String>>()
    val userMessage: LiveData<Event<String>> = _userMessage
    private val _navigationEvent = MutableLiveData<Event<CodeSigningNavigationEvent>>()
    val navigationEvent: LiveData<Event<CodeSigningNavigationEvent>> = _navigationEvent
    private val _pinAttemptResult = MutableLiveData<Event<PinAttemptResult>>()
    val pinAttemptResult: LiveData<Event<PinAttemptResult>> = _pinAttemptResult
    private val _loginResult = MutableLiveData<Event<CodeSigningUiResult>>()
    val loginResult: LiveData<Event<CodeSigningUiResult>> = _loginResult

    fun getProfileName(): String = profileDisplayDetails.name

    /**
     * Starts the lookup as soon as the view model is built, so the screen needs no separate start
     * call.
     */
    init {
        getProfileID()
    }

    fun getProfileID() {
        // calling getProfileId use case here and using profileId, get profile details
        viewModelScope.launch {
            _processing.value = true
            // The key id is lowercased before the lookup, so a key id of "AB12" is looked up as
            // "ab12".
            var result = getProfileIdEligibleToSignCode.invoke(GetProfileIdEligibleToSignCodeRequest(
                codeSigningToken.keyId.lowercase()))
            // Processing is cleared before branching, so on Success it goes false and then true
            // again when loadProfiledetails starts its own request.
            _processing.value = false
            when (result) {
                is GetProfileIdEligibleToSignCodeResult.Success -> {
                    loadProfiledetails(result.profileId)
                }

                is GetProfileIdEligibleToSignCodeResult.Error -> {
                    // The message is set at once with value, while Failure goes through postValue
                    // and reaches observers on a later main-thread pass, so the message is
                    // dispatched first.
                    _userMessage.value = Event(result.message)
                    _loginResult.postValue(Event(CodeSigningUiResult.Failure))
                }

                is GetProfileIdEligibleToSignCodeResult.NoProfileIdFound -> {
                    _userMessage.value = Event("No Profile Id available")
                    _loginResult.postValue(Event(CodeSigningUiResult.Failure))
                }
            }
        }
    }

    private fun loadProfiledetails(profileId: Long) {
        viewModelScope.launch {
            _processing.value = true
            val result = viewProfile.invoke(ViewProfileRequest(profileId))
            _processing.value = false
            // On error the message is shown and the signing ends as a failure, as the lookup's
            // errors do.
            when (result) {
                is ViewProfileResult.Success -> {
                    profileDisplayDetails = result.profileDisplayDetails
                    // Only this branch initializes profileDisplayDetails, so the id and name sent
                    // here are the ones the later signing request uses.
                    _navigationEvent.postValue(
                        Event(
                            CodeSigningNavigationEvent.EnterProfilePin(profileDisplayDetails.id,profileDisplayDetails.name)
                        )
                    )
                }
                is ViewProfileResult.Error -> {
                    _userMessage.value = Event(result.message)
                    _loginResult.postValue(Event(CodeSigningUiResult.Failure))
                }
            }
        }
    }

    /**
     * Each call launches its own signing coroutine. Repeated entries can therefore overlap, and
     * whichever finishes last sets finalCodeSignResult.
     */
    fun onProfilePinEntered(pin: String) {
        doCodeSigning(profileDisplayDetails.id, getProfileName(), pin,toDomainModel(codeSigningToken))
    }

    /**
     * Completion and error both end the flow the same way; the stored outcome, not the callback,
     * decides Success or Failure.
     */
    fun onProfilePinOperationCompleted() {
        proceedWithLoginResult()
    }

    fun onProfilePinOperationError(message: String) {
        proceedWithLoginResult()
    }

    private fun proceedWithLoginResult() {
        // For example, Success from signing followed by completion posts Success, and a signing
        // Error followed by either callback posts Failure.
        when (val finalResult = finalCodeSignResult) {
            // A PIN flow that ends before signing returned Success or Error, such as a PIN error
            // after only incorrect PINs, ends as a failure.
            null -> _loginResult.postValue(Event(CodeSigningUiResult.Failure))
            else -> _loginResult.postValue(Event(finalResult))
        }
    }

    private fun doCodeSigning(
        profileId: Long,
        profileName: String,
        pin: String,
        codeSigningToken: SwiftLoginToken.CodeSigningToken
    ) {
        viewModelScope.launch {
            _processing.value = true
            val result = codeSigningUseCase.invoke(
                CodeSigningRequest(
                    profileId = profileId,
                    profileName = profileName,
                    profilePin = pin,
                    codeSigningToken = codeSigningToken
                )
            )
            _processing.value = false
            when (result) {
                // Success posts no loginResult here; that waits until the PIN flow calls
                // onProfilePinOperationCompleted or onProfilePinOperationError.
                CodeSigningResult.Success -> {
                    finalCodeSignResult = CodeSigningUiResult.Success
                    _pinAttemptResult.postValue(Event(PinIsCorrect))
                }

                // The stored outcome is left untouched so another PIN can be tried. Any earlier
                // stored value remains until a later attempt replaces it.
                CodeSigningResult.PinIsIncorrect -> {
                    _pinAttemptResult.postValue(Event(PinIsIncorrect))
                }

                is CodeSigningResult.Error -> {
                    // No pin attempt result is posted on this path. Failure is only stored and
                    // reaches loginResult when the PIN flow calls back.
                    _userMessage.value = Event(result.message)
                    finalCodeSignResult = CodeSigningUiResult.Failure
                }
            }
        }
    }

    /**
     * Copies the UI token's commitObject, socketId and keyId into a new domain token on every PIN
     * entry.
     */
    private fun toDomainModel(token: CodeSigningUiToken) =
        SwiftLoginToken.CodeSigningToken(
            commitObject = token.commitObject,
            socketId = token.socketId,
            keyId = token.keyId
        )

    /**
     * Keeps the same four dependencies and builds a view model from them whatever modelClass is
     * asked for. The cast to T is unchecked, so asking for another class fails only where the
     * result is used.
     */
    class Factory(
        private val codeSigningToken: CodeSigningUiToken,
        private val viewProfile: ViewProfile,
        private val getProfileIdEligibleToSignCode: GetProfileIdEligibleToSignCode,
        private val codeSigning: codeSigning
    ) :
        ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CodeSigningViewModel(codeSigningToken, viewProfile, getProfileIdEligibleToSignCode, codeSigning) as T
        }
    }
}
