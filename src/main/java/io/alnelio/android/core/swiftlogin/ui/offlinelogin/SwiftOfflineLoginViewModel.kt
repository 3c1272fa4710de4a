/*
 * Runs the offline login flow. On creation it loads the profiles eligible for the token's
 * organization. If more than one comes back, the UI is asked to pick one; otherwise the single
 * profile is selected directly and its PIN is requested. If the token carries role public IDs,
 * selecting a profile also fetches roles and keeps the first one that matches. The PIN, the token
 * and the chosen role go to the offline login use case. Its outcome is held in finalLoginResult
 * and is only published on loginResult after the PIN screen reports that it has finished.
 */
package io.alnelio.android.core.swiftlogin.ui.offlinelogin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.util.Event
import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.GetProfilesEligibleForCurrentOfflineLogin
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.SwiftOfflineLogin
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligibleForCurrentOnlineLogin
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginProfile
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken
import kotlinx.coroutines.launch

class SwiftOfflineLoginViewModel(
    private val swiftOfflineLoginToken: SwiftLoginUiToken.SwiftOfflineLoginUiToken,
    private val getProfilesEligibleForCurrentOfflineLogin: GetProfilesEligibleForCurrentOfflineLogin,
    private val swiftOfflineLogin: SwiftOfflineLogin,
    private val getRoleEligibleForOnlineLogin: GetRolesEligibleForCurrentOnlineLogin
) : ViewModel() {

    /**
     * Set by onProfileForLoginSelected; while it is null, onProfilePinEntered does nothing.
     */
    private var selectedProfileForLogin: SwiftLoginProfile? = null
    /**
     * Written by doSwiftOfflineLogin only for a success or a terminal failure. An incorrect PIN
     * leaves it unchanged, so the user can retry.
     */
    private var finalLoginResult: SwiftOfflineLoginUiResult? = null


    /**
     * True while the profile load or the login call is running.
     */
    private val _processing = MutableLiveData<Boolean>()
    val processing: LiveData<Boolean> get() = _processing

    private val _userMessage = MutableLiveData<Event<String>>()
    val userMessage: LiveData<Event<String>> get() = _userMessage

    private val _navigationEvent = MutableLiveData<Event<SwiftOfflineLoginNavigationEvent>>()
    val navigationEvent: LiveData<Event<SwiftOfflineLoginNavigationEvent>> get() = _navigationEvent

    private val _pinAttemptResult = MutableLiveData<Event<PinAttemptResult>>()
    val pinAttemptResult: LiveData<Event<PinAttemptResult>> get() = _pinAttemptResult

    private val _loginResult = MutableLiveData<Event<SwiftOfflineLoginUiResult>>()
    val loginResult: LiveData<Event<SwiftOfflineLoginUiResult>> get() = _loginResult

    /**
     * Filled asynchronously by loadEligebleRoles. Login uses whatever value it holds at the moment
     * the PIN is entered.
     */
    var selectedRoleForLogin: SwiftLoginRole? = null

    /**
     * Starts loading as soon as the view model exists. LiveData keeps the last posted value, so
     * observers that attach later still receive it.
     */
    init {
        loadProfilesEligibleForCurrentLogin(swiftOfflineLoginToken.organizationId)
    }

    fun onProfileForLoginSelected(swiftLoginProfile: SwiftLoginProfile) {
        selectedProfileForLogin = swiftLoginProfile
        // Roles are looked up only when the token has a role ID list. The lookup runs in its own
        // coroutine while navigation to PIN entry is posted straight away.
        if (swiftOfflineLoginToken.rolePublicID != null) loadEligebleRoles(selectedProfileForLogin!!)
        // The profile was assigned just above, so this block always runs and posts the PIN entry
        // request with that profile's id and name.
        selectedProfileForLogin?.apply {
            _navigationEvent.postValue(
                Event(
                    SwiftOfflineLoginNavigationEvent.EnterProfilePin(
                        selectedProfileForLogin!!.id,
                        selectedProfileForLogin!!.name
                    )
                )
            )
        }
    }


    /**
     * Fetches the roles for the profile id. Filtering happens only when more than one role comes
     * back and the token's ID list is not empty. Matching roles are kept in the order the use case
     * returned them, and the first one becomes the selected role. For example, roles [A, B, C]
     * with token IDs [C, A] give [A, C], so A is selected. With a single role, or an empty ID
     * list, the selection is cleared to null.
     */
    fun loadEligebleRoles(currentProfile: SwiftLoginProfile) {
        viewModelScope.launch {
            val roleResult = getRoleEligibleForOnlineLogin.invoke(
                GetRolesEligibleForCurrentOnlineLogin.GetRoleRequest(currentProfile.id)
            )

            if (roleResult is GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Success) {
                var filteredRoles =
                    emptyList<GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Success.RoleEligibleForOnlineLogin>().toMutableList()

                if (roleResult.roles.size > 1) {
                    if (swiftOfflineLoginToken.rolePublicID!!.size > 0) {
                        for (i: Int in 0..roleResult.roles.size - 1) {
                            if (swiftOfflineLoginToken.rolePublicID!!.contains(roleResult.roles[i].rolePublicId)) {
                                filteredRoles.add(roleResult.roles[i])
                            }
                        }
                        val roleList = filteredRoles.map { toSwiftLoginRole(it) }
                        // When no role matches, the message and Failure are posted, and the empty
                        // list still goes to onRoleSelected, which clears the selection.
                        if(roleList.isEmpty())
                        {
                            _userMessage.value = Event("No eligible Role found")
                            _loginResult.postValue(Event(SwiftOfflineLoginUiResult.Failure))
                        }
                        onRoleSelected(roleList)

                    }

                    else
                    {
                        onRoleSelected(null)
                    }
                }

                else
                {
                    onRoleSelected(null)
                }

            }

            else if (roleResult == GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.NoRoleFound) {
                _userMessage.value = Event("No eligible Role found")
                _loginResult.postValue(Event(SwiftOfflineLoginUiResult.Failure))
            }
            else if (roleResult is GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Error) {
                _userMessage.value = Event(roleResult.message)
                _loginResult.postValue(Event(SwiftOfflineLoginUiResult.Failure))
            }


        }
    }

    /**
     * Keeps only the first role of the list; a null or empty list gives null.
     */
    fun onRoleSelected(selectedRole: List<SwiftLoginRole>?) {
        selectedRoleForLogin = if (!selectedRole.isNullOrEmpty()) selectedRole?.get(0) else null
    }

    /**
     * The PIN is sent only once a profile has been selected; otherwise it is ignored.
     */
    fun onProfilePinEntered(pin: String) {
        selectedProfileForLogin?.let { selectedProfile ->
            doSwiftOfflineLogin(
                selectedProfile.id, pin,
                swiftOfflineLoginToken.toDomainModel(),
                selectedRoleForLogin
            )
        }
    }

    /**
     * Completion and error both publish the stored outcome through proceedWithLoginResult.
     */
    fun onProfilePinOperationCompleted() {
        proceedWithLoginResult()
    }

    fun onProfilePinOperationError(message: String) {
        proceedWithLoginResult()
    }

    private fun loadProfilesEligibleForCurrentLogin(organizationId: String) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed
            // here.
            _processing.value = true

            val result = getProfilesEligibleForCurrentOfflineLogin(
                GetProfilesEligibleForCurrentOfflineLogin.GetProfilesRequest(organizationId)
            )

            _processing.value = false

            if (result is GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.Success) {
                // More than one profile sends the UI to a selection screen. Otherwise the first
                // profile is selected at once, skipping that screen.
                if (result.profiles.size > 1) {
                    val profileList = result.profiles.map { toSwiftLoginProfile(it) }
                    _navigationEvent.postValue(
                        Event(
                            SwiftOfflineLoginNavigationEvent.SelectProfileForLogin(
                                profileList
                            )
                        )
                    )
                } else {
                    val singleProfile = result.profiles[0]
                    onProfileForLoginSelected(toSwiftLoginProfile(singleProfile))
                }
            } else if (result == GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.NoProfileFound) {
                _userMessage.value = Event("No eligible profile found")
                _loginResult.postValue(Event(SwiftOfflineLoginUiResult.Failure))
            } else if (result is GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.Error) {
                _userMessage.value = Event(result.message)
                _loginResult.postValue(Event(SwiftOfflineLoginUiResult.Failure))
            }

        }
    }

    private fun doSwiftOfflineLogin(
        profileId: Long,
        profilePin: String,
        swiftOfflineLoginToken: SwiftLoginToken.SwiftOfflineLoginToken,
        selectedRole: SwiftLoginRole?
    ) {
        viewModelScope.launch {
            _processing.value = true

            // Suspends until the login use case returns. The role may be null, either when no role
            // list applies or when the role lookup has not finished yet.
            val loginResult = swiftOfflineLogin(
                SwiftOfflineLogin.SwiftOfflineLoginRequest(
                    profileId,
                    profilePin,
                    swiftOfflineLoginToken,
                    selectedRole
                )
            )

            _processing.value = false

            // On success the code is stored but not published yet. PinIsCorrect lets the PIN
            // screen close, and its completion callback then publishes the stored Success.
            if (loginResult is SwiftOfflineLogin.SwiftOfflineLoginResult.Success) {
                finalLoginResult = SwiftOfflineLoginUiResult.Success((loginResult.loginCode))
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            } else if (loginResult == SwiftOfflineLogin.SwiftOfflineLoginResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
            } else if (loginResult == SwiftOfflineLogin.SwiftOfflineLoginResult.FailedToDecryptChallenge) {
                _userMessage.value = Event("Please use the correct profile for login")
                finalLoginResult = SwiftOfflineLoginUiResult.Failure
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            } else if (loginResult is SwiftOfflineLogin.SwiftOfflineLoginResult.Error) {
                _userMessage.value = Event(loginResult.message)
                finalLoginResult = SwiftOfflineLoginUiResult.Failure
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }

    /**
     * Delivers Failure if no outcome has been stored yet, for example when the PIN screen reports
     * an error after only incorrect PIN attempts.
     */
    private fun proceedWithLoginResult() {
        // apply returns its non-null receiver, so the Failure branch runs only when nothing was
        // stored.
        finalLoginResult?.apply {
            _loginResult.postValue(Event(this))
        } ?: _loginResult.postValue(Event(SwiftOfflineLoginUiResult.Failure))
    }


    companion object {
        /**
         * Copies the UI token into the domain token field by field, including the role ID list,
         * for the login request.
         */
        private fun SwiftLoginUiToken.SwiftOfflineLoginUiToken.toDomainModel(): SwiftLoginToken.SwiftOfflineLoginToken {
            return SwiftLoginToken.SwiftOfflineLoginToken(
                organizationId,
                challenge,
                ephemeralPublicKey,
                requestID,
                requireddatasetId,
                rolePublicID

            )
        }

        /**
         * Keeps only the id and name needed for selection and PIN entry.
         */
        private fun toSwiftLoginProfile(profile: GetProfilesEligibleForCurrentOfflineLogin.GetProfilesResult.Success.ProfileEligibleForOfflineLogin): SwiftLoginProfile {
            return SwiftLoginProfile(
                profile.id,
                profile.name
            )
        }

        /**
         * Carries the role's private key together with its name and public ID, so the selected
         * role can be passed whole into the login request.
         */
        private fun toSwiftLoginRole(role: GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Success.RoleEligibleForOnlineLogin): SwiftLoginRole {
            return SwiftLoginRole(
                role.roleName,
                role.rolePublicId,
                role.rolePrivateKey
            )
        }
    }

    /**
     * Passes its four constructor arguments straight to the view model so they can be supplied
     * through ViewModelProvider.
     */
    class Factory(
        private val swiftOfflineLoginToken: SwiftLoginUiToken.SwiftOfflineLoginUiToken,
        private val getProfilesEligibleForCurrentOfflineLogin: GetProfilesEligibleForCurrentOfflineLogin,
        private val swiftOfflineLogin: SwiftOfflineLogin,
        private val getRoleEligibleForOnlineLogin: GetRolesEligibleForCurrentOnlineLogin
    ) :

        ViewModelProvider.Factory {
        /**
         * Builds this view model whatever modelClass is requested and casts it to T without a
         * check.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SwiftOfflineLoginViewModel(
                swiftOfflineLoginToken,
                getProfilesEligibleForCurrentOfflineLogin,
                swiftOfflineLogin,
                getRoleEligibleForOnlineLogin
            ) as T
        }
    }

}
