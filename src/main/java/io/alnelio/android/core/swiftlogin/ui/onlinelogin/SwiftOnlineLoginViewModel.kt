/*
 * Runs an online login screen as a series of steps. On creation it loads the profiles eligible for
 * the token's organization and datasets, then either asks the UI to pick one or picks the only one
 * itself. It then loads roles for that profile and either asks for a role or picks one, before
 * asking for the profile PIN. The PIN goes to the login use case together with the token, the
 * organization id kept from the profile load and the chosen role. The UI observes processing,
 * message, navigation, PIN-result and final-result LiveData and calls back at each step; the final
 * result is published only when the PIN screen reports completion or an error, or when profile
 * loading fails.
 */
package io.alnelio.android.core.swiftlogin.ui.onlinelogin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.PinAttemptResult.PinIsCorrect
import io.alnelio.android.core.common.ui.PinAttemptResult.PinIsIncorrect
import io.alnelio.android.core.common.util.Event
import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken.SwiftOnlineLoginToken
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetProfilesEligibleForCurrentOnlineLogin
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetProfilesEligibleForCurrentOnlineLogin.GetProfilesRequest
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetProfilesEligibleForCurrentOnlineLogin.GetProfilesResult.Success.ProfileEligibleForOnlineLogin
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRoleFromAuthenticationID
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDRequest
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDResult
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligibleForCurrentOnlineLogin
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligibleForCurrentOnlineLogin.GetRoleRequest
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligibleForCurrentOnlineLogin.GetRoleResult
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Success.RoleEligibleForOnlineLogin
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.SwiftOnlineLogin
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.SwiftOnlineLogin.SwiftOnlineLoginRequest
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.SwiftOnlineLogin.SwiftOnlineLoginResult
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginProfile
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken.SwiftOnlineLoginUiToken
import kotlinx.coroutines.launch

/**
 * Holds the selections across steps, so its methods must be called in the order the navigation
 * events prompt: later steps read the profile, organization id and role saved by earlier ones.
 */
class SwiftOnlineLoginViewModel(
    private val swiftOnlineLoginToken: SwiftOnlineLoginUiToken,
    private val getProfilesEligibleForCurrentOnlineLogin: GetProfilesEligibleForCurrentOnlineLogin,
    private val swiftOnlineLogin: SwiftOnlineLogin,
    private val getRoleEligibleForOnlineLogin: GetRolesEligibleForCurrentOnlineLogin,
    private val getRoleFromAuthenticationID: GetRoleFromAuthenticationID
) : ViewModel() {

    /**
     * Set when a profile is chosen, either by the UI or automatically when only one profile is
     * eligible; PIN entry does nothing while it is null.
     */
    private var selectedProfileForLogin: SwiftLoginProfile? = null
    /**
     * Assigned only from a successful profile load and read when the PIN is submitted, so PIN
     * entry must come after that load has succeeded.
     */
    private lateinit var loginOrganizationId: String
    /**
     * Outcome stored by a login attempt that ended in success or error and published later by
     * proceedWithLoginResult; an incorrect PIN leaves it unchanged so the user can retry.
     */
    private var finalLoginResult: SwiftOnlineLoginUiResult? = null
    /**
     * May stay null when the profile has no roles, in which case the login request carries a null
     * role.
     */
    var selectedRoleForLogin: SwiftLoginRole? = null
    /**
     * True while a use case call is running; the coroutines set it directly with value.
     */
    private val _processing: MutableLiveData<Boolean> = MutableLiveData()
    val processing: LiveData<Boolean> = _processing

    private val _userMessage: MutableLiveData<Event<String>> = MutableLiveData()
    val userMessage: LiveData<Event<String>> = _userMessage

    /**
     * Tells the UI which screen to show next: profile choice, role choice or PIN entry.
     */
    private val _navigationEvent: MutableLiveData<Event<SwiftOnlineLoginNavigationEvent>> =
        MutableLiveData()
    val navigationEvent: LiveData<Event<SwiftOnlineLoginNavigationEvent>> = _navigationEvent

    /**
     * Tells the PIN screen whether to accept the entered PIN.
     */
    private val _pinAttemptResult: MutableLiveData<Event<PinAttemptResult>> = MutableLiveData()
    val pinAttemptResult: LiveData<Event<PinAttemptResult>> = _pinAttemptResult

    /**
     * Final outcome of the whole flow, posted when profile loading fails or when the PIN screen
     * finishes.
     */
    private val _loginResult: MutableLiveData<Event<SwiftOnlineLoginUiResult>> = MutableLiveData()
    val loginResult: LiveData<Event<SwiftOnlineLoginUiResult>> = _loginResult


    /**
     * The flow starts as soon as the view model is created, so the first event may be set before
     * the UI observes; LiveData hands its latest value to an observer that attaches later.
     */
    init {
        loadProfilesEligibleForCurrentLogin(
            swiftOnlineLoginToken.organizationPublicId,
            swiftOnlineLoginToken.requiredDatasetsIds
        )
    }

    /**
     * Stores the choice, then starts the role lookup for that profile with the authentication id
     * from the token.
     */
    fun onProfileForLoginSelected(swiftLoginProfile: SwiftLoginProfile) {
        selectedProfileForLogin = swiftLoginProfile
        val authenticationId = swiftOnlineLoginToken.authenticationId
        selectedProfileForLogin?.let { selectedProfile ->

            loadRolesForCurrentLogin(
                swiftLoginProfile,
                authenticationId
            )
        }

    }


    /**
     * Reads selectedProfileForLogin with !!, so a profile must have been selected before a role
     * is.
     */
    fun onRoleForLoginSelected(role: SwiftLoginRole) {
        selectedRoleForLogin = role
        selectedRoleForLogin?.let {
            _navigationEvent.postValue(
                Event(
                    SwiftOnlineLoginNavigationEvent.EnterProfilePin(
                        selectedProfileForLogin!!.id,
                        selectedProfileForLogin!!.name
                    )
                )
            )
        }

    }


    /**
     * Submits the PIN for the stored profile with the token converted to its domain form; with no
     * profile selected the call does nothing.
     */
    fun onProfilePinEntered(pin: String) {
        selectedProfileForLogin?.run {
            doSwiftOnlineLogin(
                id,
                pin,
                swiftOnlineLoginToken.toDomainModel(),
                loginOrganizationId, selectedRoleForLogin
            )
        }
    }

    /**
     * Called when the PIN screen finishes; publishes whatever outcome the last login attempt
     * stored.
     */
    fun onProfilePinOperationCompleted() {
        proceedWithLoginResult()
    }

    /**
     * Ends the flow the same way as a completed PIN operation.
     */
    fun onProfilePinOperationError(message: String) {
        proceedWithLoginResult()
    }

    /**
     * Shows the progress flag around a role lookup for the given authentication id.
     */
    fun getRolesFromAuthenticationID(authenticationID: String) {
        viewModelScope.launch {
            _processing.value = true

            getRoleFromAuthenticationID(
                GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDRequest(
                    authenticationID
                )
            )

            _processing.value = false

        }
    }


    companion object {

        /**
         * Keeps only the id and name of an eligible profile for the UI.
         */
        private fun toSwiftLoginProfile(profile: ProfileEligibleForOnlineLogin): SwiftLoginProfile {
            return SwiftLoginProfile(profile.id, profile.name)
        }

        /**
         * Copies the role name, public id and private key into the UI model.
         */
        private fun toSwiftLoginRole(
            role: RoleEligibleForOnlineLogin
        ): SwiftLoginRole {
            return SwiftLoginRole(role.roleName, role.rolePublicId, role.rolePrivateKey)
        }

        /**
         * Copies every token field into the domain token; requiredApproleIds carries the ids
         * written by loadRolesForCurrentLogin, so role loading must run first for them to be sent.
         */
        private fun SwiftOnlineLoginUiToken.toDomainModel(): SwiftOnlineLoginToken {
            return SwiftOnlineLoginToken(
                organizationPublicId,
                authenticationId,
                requiredDatasetsIds,
                trustLevel,
                totalScore,
                version,
                machineIdHash,
                requiredApproleIds
            )
        }

    }

    /**
     * Runs two lookups in sequence, the roles eligible for the profile and the role ids granted to
     * the authentication id. It then decides whether to ask for a role, pick one, or go straight
     * to PIN entry.
     */
    private fun loadRolesForCurrentLogin(
        currentProfile: SwiftLoginProfile, authenticationID: String
    ) {
        viewModelScope.launch {
            // Collects the granted role public ids; it stays empty when the authentication lookup
            // fails.
            val roles = mutableListOf<String>()

            val roleEligibilityResult =
                getRoleEligibleForOnlineLogin(GetRoleRequest(currentProfile.id))

            val roleFromAuthResult =
                getRoleFromAuthenticationID(
                    GetRolesFromAuthenticationIDRequest(
                        authenticationID
                    )
                )

            // An Error shows a message but lets the flow continue with an empty granted list.
            if (roleFromAuthResult is GetRolesFromAuthenticationIDResult.Success) {
                roles.addAll(roleFromAuthResult.rolePublicID)
            } else if (roleFromAuthResult is GetRolesFromAuthenticationIDResult.Error) {
                _userMessage.value = Event("Unable to Fetch Roles.")
            }

            swiftOnlineLoginToken.requiredApproleIds = roles

            _processing.value = false

            if (roleEligibilityResult is GetRoleResult.Success) {
                val intersectedRoles =
                    mutableListOf<RoleEligibleForOnlineLogin>()


                // Filtering applies only with at least two eligible roles and at least one granted
                // id; otherwise the first eligible role is chosen directly. Example: eligible
                // roles A, B and C, with only C's id granted, give A and C, so the user picks
                // between two.
                if (roleEligibilityResult.roles.size > 1 && roles.size > 0) {
                    // The first eligible role is always offered; the rest only if granted by the authentication
                    intersectedRoles.add(0, roleEligibilityResult.roles.get(0))
                    // Starts at index 1 because index 0 was already added; the size check above
                    // ensures this range is not empty.
                    for (i in 1..<roleEligibilityResult.roles.size) {
                        if (roles.contains(roleEligibilityResult.roles.get(i).rolePublicId)) {
                            intersectedRoles.add(roleEligibilityResult.roles.get(i))
                        }
                    }

                    val rolesList = intersectedRoles.map { toSwiftLoginRole(it) }

                    // When only the first role is left after filtering, because no other eligible
                    // role was granted, that role is selected without asking.
                    if (rolesList.size > 1) {
                        _navigationEvent.postValue(
                            Event(
                                SwiftOnlineLoginNavigationEvent.SelectRoleForLogin(
                                    rolesList
                                )
                            )
                        )
                    } else {
                        // This is the same role as the single entry of rolesList, taken from the
                        // unfiltered list.
                        val currentRole = roleEligibilityResult.roles.get(0)
                        onRoleForLoginSelected(toSwiftLoginRole(currentRole))

                    }
                } else {
                    // Reached with one eligible role, or with several when no granted ids were
                    // found; index 0 of the eligible roles is used.
                    val currentRole = roleEligibilityResult.roles.get(0)
                    onRoleForLoginSelected(toSwiftLoginRole(currentRole))
                }
            } else if (roleEligibilityResult == GetRoleResult.NoRoleFound) {
                // With no roles the PIN step starts directly, leaving selectedRoleForLogin as it
                // was.
                _navigationEvent.postValue(
                    Event(
                        SwiftOnlineLoginNavigationEvent.EnterProfilePin(
                            currentProfile.id,
                            currentProfile.name
                        )
                    )
                )
            }
        }
    }


    /**
     * Loads profiles for the token's organization and required datasets; a success also supplies
     * the organization id used later for login.
     */
    private fun loadProfilesEligibleForCurrentLogin(
        organizationPublicId: String, requiredDatasetsIds: List<String>
    ) {
        viewModelScope.launch {
            _processing.value = true
            val getProfilesEligibleForCurrentOnlineLoginRequest =
                GetProfilesRequest(organizationPublicId, requiredDatasetsIds)

            val getProfilesResult =
                getProfilesEligibleForCurrentOnlineLogin(getProfilesEligibleForCurrentOnlineLoginRequest)
            _processing.value = false
            if (getProfilesResult is GetProfilesResult.Success) {
                loginOrganizationId = getProfilesResult.loginOrganizationId
                // Two or more profiles are offered for choice; a single profile is selected
                // without asking, which starts the role lookup.
                if (getProfilesResult.profiles.size > 1) {
                    val profiles = getProfilesResult.profiles.map { toSwiftLoginProfile(it) }
                    _navigationEvent.postValue(
                        Event(SwiftOnlineLoginNavigationEvent.SelectProfileForLogin(profiles))
                    )
                } else {
                    val currentProfile = getProfilesResult.profiles[0]
                    onProfileForLoginSelected(toSwiftLoginProfile(currentProfile))
                }
            } else if (getProfilesResult == GetProfilesResult.NoProfileFound) {
                // No profiles, like an error below, ends the flow at once with Failure, without
                // reaching the PIN step.
                _userMessage.value = Event("No profiles found")
                _loginResult.postValue(Event(SwiftOnlineLoginUiResult.Failure))
            } else if (getProfilesResult is GetProfilesResult.Error) {
                _userMessage.value = Event(getProfilesResult.message)
                _loginResult.postValue(Event(SwiftOnlineLoginUiResult.Failure))
            }
        }
    }


    /**
     * Sends one login attempt and maps its result to a PIN verdict and a stored outcome.
     */
    private fun doSwiftOnlineLogin(
        profileId: Long,
        profilePin: String,
        swiftOnlineLoginToken: SwiftOnlineLoginToken,
        loginOrganizationId: String, selectedRole: SwiftLoginRole?
    ) {
        viewModelScope.launch {
            _processing.value = true
            val swiftOnlineLoginRequest = SwiftOnlineLoginRequest(
                profileId, profilePin, loginOrganizationId, swiftOnlineLoginToken, selectedRole
            )
            val swiftOnlineLoginResult = swiftOnlineLogin(swiftOnlineLoginRequest)
            _processing.value = false
            // Success stores the final outcome and tells the PIN screen to accept.
            if (swiftOnlineLoginResult == SwiftOnlineLoginResult.Success) {
                finalLoginResult = SwiftOnlineLoginUiResult.Success
                _pinAttemptResult.postValue(Event(PinIsCorrect))
            } else if (swiftOnlineLoginResult == SwiftOnlineLoginResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinIsIncorrect))
            } else if (swiftOnlineLoginResult is SwiftOnlineLoginResult.Error) {
                _userMessage.value = Event(swiftOnlineLoginResult.message)
                finalLoginResult = SwiftOnlineLoginUiResult.Failure
                _pinAttemptResult.postValue(Event(PinIsCorrect))
            }
        }
    }

    // With no stored outcome yet, as when the PIN screen reports an error after only incorrect
    // PIN attempts, the login ends as a failure.
    private fun proceedWithLoginResult() {
        finalLoginResult?.let {
            _loginResult.postValue(Event(it))
        } ?: _loginResult.postValue(Event(SwiftOnlineLoginUiResult.Failure))
    }

    /**
     * Returns this view model for any requested class, cast to T, built from the same dependencies
     * it was given.
     */
    class Factory(
        private val swiftOnlineLoginToken: SwiftOnlineLoginUiToken,
        private val getProfilesEligibleForCurrentOnlineLogin: GetProfilesEligibleForCurrentOnlineLogin,
        private val swiftOnlineLogin: SwiftOnlineLogin,
        private val getRoleEligibleForOnlineLogin: GetRolesEligibleForCurrentOnlineLogin,
        private val getRoleFromAuthenticationID: GetRoleFromAuthenticationID
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SwiftOnlineLoginViewModel(
                swiftOnlineLoginToken,
                getProfilesEligibleForCurrentOnlineLogin,
                swiftOnlineLogin,
                getRoleEligibleForOnlineLogin,
                getRoleFromAuthenticationID
            ) as T
        }

    }

}
