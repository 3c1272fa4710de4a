/*
 * Holds the home screen's state and its navigation requests as LiveData, each private mutable
 * holder exposed through a read-only property. Creating the model starts a profile load from the
 * injected AlneLio right away. The load callback maps the results to Profile items, chooses
 * between the NoProfile and Profiles UI states, and clears the loading flag it set before the
 * request. Button handlers post values wrapped in Event for observers to act on. Factory passes
 * its AlneLio into each MainViewModel it creates.
 */
package io.alnelio.vr5

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.alnelio.android.core.PIDProfile
import io.alnelio.android.core.AlneLio
import io.alnelio.android.core.addprofile.AddProfileMode
import io.alnelio.android.core.common.util.Event
import kotlinx.coroutines.launch

class MainViewModel(private val alneLio: AlneLio) : ViewModel() {

    companion object {
        /**
         * Copies only id and name, so any other PIDProfile data never reaches the UI layer.
         */
        private fun toViewModel(pidProfile: PIDProfile) = Profile(
            id = pidProfile.id,
            name = pidProfile.name
        )
    }

    private val _userMessage: MutableLiveData<Event<String>> = MutableLiveData()
    val userMessage: LiveData<Event<String>> = _userMessage

    private val _dataLoadingStatus: MutableLiveData<Boolean> = MutableLiveData()
    val dataLoadingStatus: LiveData<Boolean> = _dataLoadingStatus

    private val _addProfileEvent: MutableLiveData<Event<AddProfileMode>> = MutableLiveData()
    val addProfileEvent: LiveData<Event<AddProfileMode>> = _addProfileEvent

    private val _openProfileEvent: MutableLiveData<Event<Long>> = MutableLiveData()
    val openProfileEvent: LiveData<Event<Long>> = _openProfileEvent

    private val _uiState: MutableLiveData<HomeScreenUiState> = MutableLiveData()
    val uiState: LiveData<HomeScreenUiState> = _uiState

    private val _profiles: MutableLiveData<List<Profile>> = MutableLiveData()
    val profiles: LiveData<List<Profile>> = _profiles

    private val _startSwiftLoginEvent: MutableLiveData<Event<Unit>> = MutableLiveData()
    val startSwiftLoginEvent: LiveData<Event<Unit>> = _startSwiftLoginEvent

    private val testProfileList: List<Profile> = listOf(
        Profile(
            id = 0L,
            name = "AlneLio"
        ),
        Profile(
            id = 1L,
            name = "Microsoft"
        ),
        Profile(
            id = 2L,
            name = "Phonpe"
        ),
        Profile(
            id = 3L,
            name = "Gojek"
        ),
        Profile(
            id = 4L,
            name = "Grab"
        ),
        Profile(
            id = 5L,
            name = "Uber"
        ),
    )

    init {
        loadRegisteredProfiles()
    }

    fun loadRegisteredProfiles() {
        viewModelScope.launch {
            // The flag goes true before the request, and both callback branches set it back to
            // false.
            _dataLoadingStatus.value = true
            alneLio.getRegisteredProfiles(object : AlneLio.PIDResultCallback<List<PIDProfile>> {
                override fun onSuccess(result: List<PIDProfile>) {
                    // An empty result switches the state to NoProfile but leaves the last posted
                    // profiles list untouched.
                    if (result.isEmpty()) {
                        _uiState.value = HomeScreenUiState.NoProfile
                    } else {
                        _profiles.value = result.map { toViewModel(it) }
                        // The state is only reassigned when it changes, so a reload that finds
                        // profiles again updates the list without re-emitting uiState. For
                        // example, a second load returning 3 profiles posts only the new list.
                        if (_uiState.value !is HomeScreenUiState.Profiles) {
                            _uiState.value = HomeScreenUiState.Profiles
                        }
                    }
                    _dataLoadingStatus.value = false
                }

                override fun onError(exception: Exception) {
                    _dataLoadingStatus.value = false
                    // Falls back to a fixed message when the exception carries no localized text;
                    // uiState keeps its previous value.
                    _userMessage.value = Event(exception.localizedMessage ?: "Something went wrong!")
                }
            })
        }
    }

    /**
     * These handlers only post events and do no work, leaving navigation to whichever observer
     * reacts to them.
     */
    fun addProfileByScanningQrCode() {
        _addProfileEvent.value = Event(AddProfileMode.QR_SCAN)
    }

    fun addProfileManually() {
        _addProfileEvent.value = Event(AddProfileMode.MANUAL)
    }

    fun openProfile(profileId: Long) {
        _openProfileEvent.value = Event(profileId)
    }

    fun onSwiftLoginButtonClicked() {
        _startSwiftLoginEvent.value = Event(Unit)
    }

    class Factory(
        private val alneLio: AlneLio
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a MainViewModel from this factory's AlneLio.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(alneLio) as T
        }
    }
}
