/*
 * Runs the add-profile flow: a profile comes from a scanned QR payload or a manual form, is
 * registered, verified with the on-screen, SMS and email codes, and then saved under a name and
 * PIN. Each step is a coroutine in viewModelScope that calls a domain use case and reports back
 * through LiveData: processing carries the busy flag, userMessage carries one-shot texts, and the
 * Event streams drive navigation. The calls must run in order, because registerProfile fills the
 * lateinit registration state that verifyProfile and saveProfile read. After a save succeeds, the
 * follow-up requests all reuse the new profile id and the PIN.
 */
package io.alnelio.android.core.addprofile.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.firebase.messaging.FirebaseMessaging
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import io.alnelio.android.core.addprofile.AddProfileMode
import io.alnelio.android.core.addprofile.domain.AutoOSM
import io.alnelio.android.core.addprofile.domain.AutoOSM.disableOSMResult
import io.alnelio.android.core.addprofile.domain.ParseAddProfileData
import io.alnelio.android.core.addprofile.domain.ParseAddProfileData.ParseAddProfileDataRequest
import io.alnelio.android.core.addprofile.domain.ParseAddProfileData.ParseAddProfileDataResult
import io.alnelio.android.core.addprofile.domain.PushNotificationRegister
import io.alnelio.android.core.addprofile.domain.PushNotificationRegister.PushNotificationRegisterRequest
import io.alnelio.android.core.addprofile.domain.PushNotificationRegister.PushNotificationRegisterResult
import io.alnelio.android.core.addprofile.domain.RegisterProfile
import io.alnelio.android.core.addprofile.domain.RegisterProfile.RegisterProfileResult
import io.alnelio.android.core.addprofile.domain.SaveProfile
import io.alnelio.android.core.addprofile.domain.SaveProfile.SaveProfileResult
import io.alnelio.android.core.addprofile.domain.VerifyRegistration
import io.alnelio.android.core.addprofile.domain.VerifyRegistration.VerifyRegistrationResult
import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration
import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.util.Event
import io.alnelio.android.core.viewprofile.domain.DownloadRoles
import io.alnelio.android.core.viewprofile.domain.DownloadRoles.DownloadRolesRequest
import io.alnelio.android.core.viewprofile.domain.DownloadRoles.DownloadRolesResult
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPair
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPair.SigningKeyPairGenerationRequest
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey.UploadProfilePublicKeyRequest
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey.UploadProfilePublicKeyResult

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * addProfileMode decides which event init emits first, and whether registration failures abort the
 * flow.
 */
internal class AddProfileViewModel(
    val addProfileMode: AddProfileMode,
    private val registerProfile: RegisterProfile,
    private val verifyRegistration: VerifyRegistration,
    private val saveProfile: SaveProfile,
    private val parseAddProfileData: ParseAddProfileData,
    private val downloadRoles: DownloadRoles,
    private val generateSigningKeyPair: GenerateSigningKeyPair,
    private val autoOSM: AutoOSM,
    private val pushNotificationRegister: PushNotificationRegister,
    private val uploadProfilePublicKey: UploadProfilePublicKey
) : ViewModel() {

    /**
     * Non-null only after a QR payload parses successfully, so getProfileDetails returns null in
     * manual mode; its countryCode is always the empty string set by toProfileDetails.
     */
    private var profileDetails: ProfileDetails? = null

    /**
     * Assigned only by the token callback started in init, which completes asynchronously. A
     * successful save registers for push notifications only once it is set.
     */
    private lateinit var deviceToken: String
    /**
     * Set by a successful registerProfile and replaced by a successful verifyProfile; reading it
     * before the first assignment, as verifyProfile or saveProfile would do without a
     * registration, throws UninitializedPropertyAccessException.
     */
    private lateinit var ongoingProfileRegistration: OngoingProfileRegistration
    /**
     * The code issued at registration, sent back inside OSMCode together with the SMS and email
     * codes.
     */
    private lateinit var onscreenCode: String

    fun getProfileDetails(): ProfileDetails? {
        return profileDetails
    }

    /**
     * Every operation sets this to true when it starts and to false once its use case returns, so
     * operations running at the same time all write the one flag.
     */
    private val _processing = MutableLiveData<Boolean>()
    val processing: LiveData<Boolean> = _processing

    private val _userMessage = MutableLiveData<Event<String>>()
    val userMessage: LiveData<Event<String>> = _userMessage

    /**
     * Carries the navigation steps Abort, VerifyProfile, SaveProfile and ProfileSaved as one-shot
     * events.
     */
    private val _addProfileEvent = MutableLiveData<Event<AddProfileEvent>>()
    val addProfileEvent: LiveData<Event<AddProfileEvent>> = _addProfileEvent

    private val _scanQrCodeEvent = MutableLiveData<Event<Unit>>()
    val scanQrCodeEvent: LiveData<Event<Unit>> = _scanQrCodeEvent

    private val _showProfileFormEvent = MutableLiveData<Event<Unit>>()
    val showProfileFormEvent: LiveData<Event<Unit>> = _showProfileFormEvent

    private val _showCountryCodeEvent = MutableLiveData<Event<Unit>>()
    val showCountryCodeEvent: LiveData<Event<Unit>> = _showCountryCodeEvent

    /**
     * An empty string means no auto token was supplied; checkAutoOSM treats it as absent and falls
     * back to manual code entry.
     */
    private var autoOSMTOken: String = ""

    /**
     * Only emits Abort; registration state and parsed details are left as they are.
     */
    fun cancelAddingProfile() {
        _addProfileEvent.value = Event(AddProfileEvent.Abort)
    }

    /**
     * With a null default region, libphonenumber parses only numbers in international form with a
     * leading plus, e.g. "+49 30 1234567" yields 49, while a national number such as "030 1234567"
     * throws and yields null.
     */
    fun getCountryCodeFromPhoneNumber(phoneNumber: String): Int? {
        val phoneNumberUtil = PhoneNumberUtil.getInstance()

        try {
            val phoneNumberProto: Phonenumber.PhoneNumber = phoneNumberUtil.parse(phoneNumber, null)

            return phoneNumberProto.countryCode

        } catch (e: NumberParseException) {
            // The parse error is printed and swallowed, and callers read the null result as "ask
            // the user for the country code".
            System.out.println("NumberParseException was thrown: " + e.toString())
        }
        return null
    }

    /**
     * Parses the scanned payload and either registers at once, asks for a country code, or aborts
     * on invalid data.
     */
    fun onAddProfileQRScanned(scannedData: String, autoOSMToken: String?) {
        viewModelScope.launch {
            _processing.value = true

            val parseAddProfileDataResult =
                parseAddProfileData(ParseAddProfileDataRequest(scannedData))

            // Stored whatever the parse outcome, and a null token becomes "" so checkAutoOSM sees
            // no token.
            autoOSMTOken = autoOSMToken ?: ""
            _processing.value = false

            // Results other than Success and DataIsInvalid fall through and emit nothing.
            if (parseAddProfileDataResult is ParseAddProfileDataResult.Success) {

                // The country code here is still empty and is filled in below from the phone
                // prefix.
                profileDetails = parseAddProfileDataResult.addProfileData.toProfileDetails()

                val userPhone: String = profileDetails!!.userPhone
                val countryCode: Int? = getCountryCodeFromPhoneNumber(userPhone)

                if (countryCode != null) {
                    // If country code is present, proceed with the registerProfile function
                    val userData: ProfileDetails = ProfileDetails(
                        profileDetails!!.userFullName,
                        profileDetails!!.organizationId,
                        profileDetails!!.userPersonalEmail,
                        profileDetails!!.userCorporateEmail,
                        profileDetails!!.userPhone,
                        "+$countryCode"
                    )
                    registerProfile(userData)
                } else {
                    // Phone number does not contain any country code, prompt user to input the country code
                    _showCountryCodeEvent.value = Event(Unit)
                }
            } else if (parseAddProfileDataResult is ParseAddProfileDataResult.DataIsInvalid) {
                // Invalid data shows a message and aborts in the same step, leaving profileDetails
                // unchanged.
                _userMessage.value = Event("Invalid QR code")
                _addProfileEvent.value = Event(AddProfileEvent.Abort)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the LiveData
     * fields above already exist when this block writes to them; modes other than QR_SCAN and
     * MANUAL emit no start event.
     */
    init {
        when (addProfileMode) {
            AddProfileMode.QR_SCAN -> _scanQrCodeEvent.value = Event(Unit)
            AddProfileMode.MANUAL -> _showProfileFormEvent.value = Event(Unit)
            else -> {}
        }

        // A failed token request is ignored, so deviceToken stays uninitialized and a save skips
        // push registration in that case.
        getToken(object : TokenCallback {
            // Firebase Task listeners added without an executor run on the main thread, so this
            // assignment can land at any point after construction.
            override fun onTokenReceived(token: String) {
                deviceToken = token
            }

            override fun onError(error: String) {
            }
        })
    }

    /**
     * With a stored auto token, fetches the SMS and email codes and verifies straight away; with
     * no token or an Error result, emits VerifyProfile so the user can type the codes. Other
     * result types do nothing.
     */
    fun checkAutoOSM(userID: String, onscreenCode: String) {
        if (autoOSMTOken != "") {
            viewModelScope.launch {
                val autoOSMResult =
                    autoOSM(AutoOSM.DownloadOSMRequest(userID, onscreenCode, autoOSMTOken))
                if (autoOSMResult is AutoOSM.AutoOSMResult.Success) {
                    verifyProfile(autoOSMResult.smsCode, autoOSMResult.mailCode)
                } else if (autoOSMResult is AutoOSM.AutoOSMResult.Error) {
                    _addProfileEvent.value = Event(AddProfileEvent.VerifyProfile)
                }
            }
        } else {
            _addProfileEvent.value = Event(AddProfileEvent.VerifyProfile)
        }
    }

    /**
     * The use-case call below takes three arguments, so it resolves to the injected
     * registerProfile's invoke rather than to this one-argument method.
     */
    fun registerProfile(profileDetails: ProfileDetails) {
        viewModelScope.launch {
            _processing.value = true
            // The progress text is shown only in QR mode, where no form is on screen.
            if (addProfileMode == AddProfileMode.QR_SCAN) {
                _userMessage.value = Event("Registering profile")
            }

            val registerProfileResult = registerProfile(
                organizationId = profileDetails.organizationId,
                primaryDataset = PrimaryDataset(
                    userFullName = profileDetails.userFullName,
                    userPersonalEmail = profileDetails.userPersonalEmail,
                    userCorporateEmail = profileDetails.userCorporateEmail,
                    userPhone = profileDetails.userPhone
                ),
                profileDetails.countryCode
            )
            _processing.value = false

            // On Success, both lateinit fields are stored before checkAutoOSM runs, because
            // verification reads them; in MANUAL mode the other two outcomes show a message
            // without aborting, so the user stays on the form.
            when (registerProfileResult) {
                is RegisterProfileResult.Success -> {
                    ongoingProfileRegistration =
                        registerProfileResult.ongoingProfileRegistration
                    onscreenCode = registerProfileResult.onscreenCode
                    checkAutoOSM(
                        registerProfileResult.ongoingProfileRegistration.userId,
                        onscreenCode
                    )
                }
                is RegisterProfileResult.AlreadyRegistered -> {
                    _userMessage.value = Event("Profile already exists")

                    if (addProfileMode == AddProfileMode.QR_SCAN) {
                        _addProfileEvent.value = Event(AddProfileEvent.Abort)
                    }
                }
                is RegisterProfileResult.Error -> {
                    _userMessage.value = Event(registerProfileResult.message)
                    if (addProfileMode == AddProfileMode.QR_SCAN) {
                        _addProfileEvent.value = Event(AddProfileEvent.Abort)
                    }
                }
            }
        }
    }

    /**
     * The codes come either from the user or from checkAutoOSM. On Error, only a message is shown
     * and ongoingProfileRegistration is kept, so the same registration can be verified again.
     */
    fun verifyProfile(smsCode: String, emailCode: String) {
        viewModelScope.launch {
            _processing.value = true
            val verifyRegistrationResult = verifyRegistration(
                ongoingProfileRegistration = ongoingProfileRegistration,
                osmCode = OSMCode(
                    onscreenCode,
                    smsCode,
                    emailCode
                )
            )

            _processing.value = false

            when (verifyRegistrationResult) {
                is VerifyRegistrationResult.Success -> {
                    // The verified registration replaces the pending one, and saveProfile later
                    // passes it to the save use case.
                    ongoingProfileRegistration =
                        verifyRegistrationResult.ongoingProfileRegistration

                    _addProfileEvent.value = Event(AddProfileEvent.SaveProfile)
                }
                is VerifyRegistrationResult.Error -> {
                    _userMessage.value = Event(verifyRegistrationResult.message)
                }
            }
        }
    }

    /**
     * On success the task result is asserted non-null and handed to the callback; failure reports
     * a fixed text, which init ignores.
     */
    private fun getToken(callback: TokenCallback) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result!!
                callback.onTokenReceived(token)
            } else {
                callback.onError("Token generation failed")
            }
        }
    }

    /**
     * Both validators run before the use case and throw InvalidProfileDetailException, e.g.
     * "12345" fails the length check with "PIN must be 4 digits"; the catch clears the busy flag
     * and shows that message.
     */
    internal fun saveProfile(profileName: String, profilePin: String, confirmedProfilePin: String) {
        viewModelScope.launch {
            _processing.value = true

            try {
                val result = saveProfile(
                    profileName.validateProfileName(),
                    profilePin.validateProfilePin(confirmedProfilePin),
                    ongoingProfileRegistration
                )

                _processing.value = false

                when (result) {
                    is SaveProfileResult.Success -> {
                        // The follow-up requests all use the new profileId with the PIN as saved,
                        // trimmed, and they run only after a successful save. Push registration
                        // is skipped while no device token has arrived.
                        val profileId = result.profileId
                        executeRequestsConcurrently(profileId,profilePin.trim())
                        if (::deviceToken.isInitialized) pushNotification(result.profileId, profilePin.trim(), deviceToken)

                        // ProfileSaved is emitted 1.5 seconds after the follow-ups start; delay
                        // suspends the coroutine, so the main thread stays free.
                        delay(1500)
                        _addProfileEvent.value = Event(AddProfileEvent.ProfileSaved)
                    }
                    is SaveProfileResult.NameAlreadyExists -> {
                        _userMessage.value = Event(content = "Profile with given name already exists")
                    }
                    is SaveProfileResult.PinIsBlank -> {
                    }
                    is SaveProfileResult.Error -> {
                        _userMessage.value = Event(content = result.message)
                    }
                }
            } catch (ex: InvalidProfileDetailException) {
                _processing.value = false
                // Both validators create the exception with a message, which the non-null
                // assertion relies on.
                _userMessage.value = Event(ex.localizedMessage!!)
            }
        }
    }

    /**
     * Starts the four follow-up requests as child coroutines; each child calls a helper that
     * launches its own viewModelScope coroutine, and coroutineScope returns once every child has
     * finished.
     */
    private suspend fun executeRequestsConcurrently(profileId: Long, profilePin: String) {
        coroutineScope {
            val disableAutoOSMJob = launch {
                disableAutoOSM(profileId, profilePin)
            }
            val generateKeyPairJob = launch {
                internalGenerateSigningKeyPair(profileId, profilePin)
            }
            val downloadRolesJob = launch {
                internalDownloadRoles(profileId, profilePin)
            }
            val uploadPublicKeyJob = launch {
                internalUploadProfilePublicKey(profileId, profilePin)
            }

            // Wait for all jobs to complete
            disableAutoOSMJob.join()
            generateKeyPairJob.join()
            downloadRolesJob.join()
            uploadPublicKeyJob.join()
        }
    }

    /**
     * Rejects only whitespace-only names such as "   "; an empty name passes and comes back as "",
     * while " Work " comes back as "Work".
     */
    private fun String.validateProfileName(): String {
        if (this.isNotEmpty() && this.isBlank()) {
            throw InvalidProfileDetailException("Profile name cannot be blank")
        }
        return this.trim()
    }

    /**
     * Trims, then requires exactly 4 characters and equality with the confirmation, e.g. "1234"
     * with "1234" returns "1234" and "1234" with "1243" throws "PIN is not matching".
     */
    private fun String.validateProfilePin(confirmedProfilePin: String): String {
        val pin = this.trim()
        if (pin.length != 4) {
            throw InvalidProfileDetailException("PIN must be 4 digits")
        } else if (pin != confirmedProfilePin) {
            throw InvalidProfileDetailException("PIN is not matching")
        }
        return pin
    }

    /**
     * Success is silent and Error shows the server message; the profile id and PIN come from the
     * just-saved profile.
     */
    fun disableAutoOSM(profileId: Long, profilePin: String) {
        viewModelScope.launch {
            _processing.value = true

            val disableAutoOSMResult = autoOSM.disableOSM(
                profileID = profileId,
                profilePin = profilePin,
            )

            _processing.value = false

            when (disableAutoOSMResult) {
                is disableOSMResult.Success -> {
                }

                is disableOSMResult.Error -> {
                    _userMessage.value = Event(disableAutoOSMResult.message)
                }
            }
        }
    }

    /**
     * Registers the device token for the new profile; Success and PinIsIncorrect show nothing and
     * only Error reaches the user.
     */
    private fun pushNotification(profileId: Long, profilePin: String, deviceToken: String) {
        viewModelScope.launch {
            _processing.value = true

            val pushNotificationRegisterResult = pushNotificationRegister(
                PushNotificationRegisterRequest(
                    profileId = profileId,
                    profilePin = profilePin,
                    deviceToken = deviceToken
                )
            )
            _processing.value = false

            when (pushNotificationRegisterResult) {
                is PushNotificationRegisterResult.Success -> {
                }
                is PushNotificationRegisterResult.Error -> {
                    _userMessage.value = Event(pushNotificationRegisterResult.message)
                }
                is PushNotificationRegisterResult.PinIsIncorrect -> {

                }
            }
        }
    }

    /**
     * Uploads the public key for the profile id and PIN; success shows a confirmation, Error shows
     * its message and PinIsIncorrect is silent.
     */
    private fun internalUploadProfilePublicKey(profileId: Long, profilePin: String) {
        viewModelScope.launch {
            _processing.value = true
            val uploadPublicKeyResult = uploadProfilePublicKey(
                UploadProfilePublicKeyRequest(
                    profileId,
                    profilePin
                )
            )
            _processing.value = false
            when (uploadPublicKeyResult) {
                is UploadProfilePublicKeyResult.Success -> {
                    _userMessage.value = Event("Profile public key uploaded")

                }
                is UploadProfilePublicKeyResult.Error -> {
                    _userMessage.value = Event(uploadPublicKeyResult.message)
                }
                is UploadProfilePublicKeyResult.PinIsIncorrect -> {

                }
            }
        }
    }

    /**
     * Fetches roles with the same profile id and PIN; PinIsIncorrect shows nothing, while the
     * other outcomes each post a message.
     */
    private fun internalDownloadRoles(profileId: Long, profilePin: String) {
        viewModelScope.launch {
            _processing.value = true
            val roleDownloadResult = downloadRoles(DownloadRolesRequest(profileId, profilePin))
            _processing.value = false
            when (roleDownloadResult) {
                is DownloadRolesResult.Success -> {
                    _userMessage.value = Event("Roles Fetched")
                }
                is DownloadRolesResult.Error -> {
                    _userMessage.value = Event(roleDownloadResult.message)
                }
                is DownloadRolesResult.PinIsIncorrect -> {
                }
            }
        }
    }

    /**
     * The busy flag is cleared inside each branch rather than once after the call, so every
     * outcome resets it.
     */
    private fun internalGenerateSigningKeyPair(profileId: Long, profilePin: String) {
        viewModelScope.launch {
            _processing.value = true
            when(val generateSigningKeyPairResult = generateSigningKeyPair(SigningKeyPairGenerationRequest(profileId, profilePin))) {
                is GenerateSigningKeyPair.SigningKeyPairGenerationResult.Success -> {
                    _processing.value = false
                    _userMessage.value = Event("Key Pair Generated Successfully")
                }
                is GenerateSigningKeyPair.SigningKeyPairGenerationResult.PinIsIncorrect -> {
                    _processing.value = false
                }
                is GenerateSigningKeyPair.SigningKeyPairGenerationResult.Error -> {
                    _userMessage.value = Event(generateSigningKeyPairResult.message)
                    _processing.value = false
                }
            }

        }
    }

    /**
     * Holds the same dependencies as the view model and passes them on unchanged.
     */
    class Factory(
        private val addProfileMode: AddProfileMode,
        private val registerProfile: RegisterProfile,
        private val verifyRegistration: VerifyRegistration,
        private val saveProfile: SaveProfile,
        private val parseAddProfileData: ParseAddProfileData,
        private val downloadRoles: DownloadRoles,
        private val generateSigningKeyPair: GenerateSigningKeyPair,
        private val autoOSM: AutoOSM,
        private val pushNotificationRegister: PushNotificationRegister,
        private val uploadProfilePublicKey: UploadProfilePublicKey
    ) : ViewModelProvider.Factory {
        /**
         * Returns an AddProfileViewModel whatever modelClass is asked for, with an unchecked cast
         * to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) = AddProfileViewModel(
            addProfileMode, registerProfile, verifyRegistration,
            saveProfile, parseAddProfileData, downloadRoles, generateSigningKeyPair,
            autoOSM, pushNotificationRegister, uploadProfilePublicKey
        ) as T
    }

    companion object {
        /**
         * Maps parsed QR data onto ProfileDetails with an empty country code, which
         * onAddProfileQRScanned replaces with the derived "+" prefix before registering.
         */
        private fun ParseAddProfileDataResult.Success.AddProfileData.toProfileDetails() =
            ProfileDetails(
                userFullName = userFullName,
                organizationId = organizationId,
                userPersonalEmail = userPersonalEmail,
                userCorporateEmail = userCorporateEmail,
                userPhone = userPhone,
                countryCode = ""
            )
    }
}
