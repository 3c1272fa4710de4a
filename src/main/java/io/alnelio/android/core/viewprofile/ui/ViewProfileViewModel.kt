/*
 * Backs a screen for one profile. On creation it loads the profile and its signing keys, and it
 * exposes progress, messages, key-pair state and one-shot navigation events through LiveData.
 * PIN-protected actions work in two steps. An initiate call stores an
 * OngoingProfileKeyPairOperation and emits EnterProfilePin, then onProfilePinEntered runs the
 * stored operation with the PIN in a viewModelScope coroutine. Outcomes come back as
 * PinAttemptResult events and user messages. The PIN screen's completion, cancel or error callback
 * clears the stored operation and returns to the details. A Firebase Messaging token fetched in
 * init is used only when roles are downloaded.
 */
package io.alnelio.android.core.viewprofile.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.firebase.messaging.FirebaseMessaging

import io.alnelio.android.core.addprofile.domain.PushNotificationRegister
import io.alnelio.android.core.addprofile.ui.TokenCallback
import io.alnelio.android.core.common.domain.DeleteProfile
import io.alnelio.android.core.common.domain.DeleteSigningKey
import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus
import io.alnelio.android.core.common.domain.dto.SigningKeyPairStatus
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.util.Event
import io.alnelio.android.core.viewprofile.domain.DownloadRoles
import io.alnelio.android.core.viewprofile.domain.GenerateProfileKeyPair
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPair
import io.alnelio.android.core.viewprofile.domain.GetProfileList
import io.alnelio.android.core.viewprofile.domain.GetSigningKeysFromDB
import io.alnelio.android.core.viewprofile.domain.TemporaryProfileData
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails
import io.alnelio.android.core.viewprofile.domain.ViewProfile
import io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails

import kotlinx.coroutines.launch

/**
 * Every use case is called with the same profileId given at construction. No method takes another
 * profile's id from outside; the internal methods take it as a parameter, but callers here always
 * pass this field.
 */
class ViewProfileViewModel(
    private val profileId: Long,
    private val viewProfile: ViewProfile,
    private val deleteProfile: DeleteProfile,
    private val generateProfileKeyPair: GenerateProfileKeyPair,
    private val uploadProfilePublicKey: UploadProfilePublicKey,
    private val downloadRoles: DownloadRoles,
    private val generateSigningKeyPair: GenerateSigningKeyPair,
    private val getSigningKeysFromDB: GetSigningKeysFromDB,
    private val deleteSigningKey: DeleteSigningKey,
    private val pushNotificationRegister:PushNotificationRegister,
    private val uploadTemporaryProfileDetails: UploadTemporaryProfileDetails,
    private val getProfileList:GetProfileList

) : ViewModel() {
    /**
     * One flag shared by every coroutine, not a counter. Each sets it true before its use-case
     * call and false afterwards, so the two loads started in init already overlap on it.
     */
    private val _processing = MutableLiveData<Boolean>()
    val processing: LiveData<Boolean> = _processing

    /**
     * Receives fixed success texts written in this class as well as the message text of use-case
     * Error results.
     */
    private val _userMessage = MutableLiveData<Event<String>>()
    val userMessage: LiveData<Event<String>> = _userMessage

    /**
     * Set to the mapped key list on success and to an empty list when no signing keys are found. A
     * database Error leaves the previous value in place and only shows a message.
     */
    private val _keydetails = MutableLiveData<List<keys>>()
    val keydetails: LiveData<List<keys>> = _keydetails

    /**
     * Only loadTempProfile writes this, and init does not call it, so it has no value until the
     * screen asks for the list.
     */
    private val _temprofile = MutableLiveData<List<tempProfile>>()
    val temprofile: LiveData<List<tempProfile>> = _temprofile

    private val _scanQrCodeEvent = MutableLiveData<Event<Unit>>()
    val scanQrCodeEvent: LiveData<Event<Unit>> = _scanQrCodeEvent

    /**
     * Written by loadProfile and by successful profile key generation or public key upload, always
     * converted through the companion's toViewModel mapping.
     */
    private val _profileKeyPairState = MutableLiveData<ProfileKeyPairState>()
    val profileKeyPairState: LiveData<ProfileKeyPairState> = _profileKeyPairState

    /**
     * Only a successful signing key generation writes this; loadSigningKeyPair fills keydetails
     * and leaves this state untouched.
     */
    private val _signingKeyPairState = MutableLiveData<SigningKeyPairState>()
    val signingKeyPairState: LiveData<SigningKeyPairState> = _signingKeyPairState

    /**
     * Carries the name of the profile that was just deleted.
     */
    private val _profileRemovedEvent = MutableLiveData<Event<String>>()
    val profileRemovedEvent: LiveData<Event<String>> = _profileRemovedEvent

    /**
     * The PIN screen reads this to decide whether the entered PIN was accepted. Error results from
     * the operations are also reported as PinIsCorrect.
     */
    private val _pinAttemptResult = MutableLiveData<Event<PinAttemptResult>>()
    val pinAttemptResult: LiveData<Event<PinAttemptResult>> = _pinAttemptResult

    private val _navigationEvent = MutableLiveData<Event<NavigationEvent>>()
    val navigationEvent: LiveData<Event<NavigationEvent>> = _navigationEvent

    /**
     * Set only when loadProfile succeeds. Until then, getProfileName, the other getters and
     * navigateToPinScreen throw UninitializedPropertyAccessException, so no initiate call may
     * happen before the profile has loaded.
     */
    private lateinit var profileDisplayDetails: ProfileDisplayDetails

    /**
     * Remembers which protected action waits for a PIN. It is not cleared after a wrong PIN, so
     * the user can enter another PIN for the same action. Only the cancel, completed and error
     * callbacks reset it to null.
     */
    private var ongoingProfileKeyPairOperation: OngoingProfileKeyPairOperation? = null
    /**
     * Assigned only from the token callback in init. If that request fails or has not completed,
     * the variable stays uninitialized, and onProfilePinEntered checks this before using it.
     */
    private lateinit var deviceToken: String

    /**
     * Both loads launch coroutines and return at once, and the token request completes later.
     * Nothing in init waits for any of them.
     */
    init {
        loadProfile(profileId)
        loadSigningKeyPair()

        getToken(object : TokenCallback {
            override fun onTokenReceived(token: String) {
                deviceToken = token
            }

            // The failure text is dropped. The only effect is that deviceToken stays unset, so
            // roles are still downloaded without registering for push notifications.
            override fun onError(error: String) {

            }
        })
    }

    /**
     * All three read the lateinit details and fail if the profile has not loaded successfully.
     */
    fun getProfileName() = profileDisplayDetails.name
    fun getUserFullName() = profileDisplayDetails.userFullName
    fun getOrganizationName() = profileDisplayDetails.organizationName

    /**
     * Asks FirebaseMessaging for the current registration token and reports the Task outcome
     * through the callback. On success the result is force-unwrapped with !!, and on failure a
     * fixed text is passed instead of the Task's exception.
     */
    private fun getToken(callback: TokenCallback) {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    callback.onTokenReceived(task.result!!)
                } else {
                    callback.onError("Token generation failed")
                }
            }
    }


    // navigates to the screen listing the signing keys
    fun loadsigningscreen(){
        _navigationEvent.value = Event(NavigationEvent.ShowSigningKeyDetails)
    }



    // navigates to the screen listing the temporary profiles
    fun loadtemporaryprofilescreen(){
        _navigationEvent.value = Event(NavigationEvent.ShowTemporaryProfileDetails)
    }




    /**
     * Emits ShowProfileDetails only after the details and key-pair state are stored. On an Error
     * result it emits ExitOnFailure, and any other result type emits nothing.
     */
    private fun loadProfile(profileId: Long) {
        viewModelScope.launch {
            _processing.value = true

            val result = viewProfile(ViewProfile.ViewProfileRequest(profileId))

            _processing.value = false

            if (result is ViewProfile.ViewProfileResult.Success) {
                profileDisplayDetails = result.profileDisplayDetails
                _profileKeyPairState.value = result.profileKeyPairStatus.toViewModel()
                _navigationEvent.value = Event(NavigationEvent.ShowProfileDetails)
            } else if (result is ViewProfile.ViewProfileResult.Error) {
                _navigationEvent.value = Event(NavigationEvent.ExitOnFailure)
            }
        }
    }

    /**
     * Unlike the key operations, deletion needs no PIN handshake; the use case is called directly
     * with the profile id.
     */
    fun removeProfile() {
        viewModelScope.launch {
            _processing.value = true

            val result = deleteProfile(DeleteProfile.DeleteProfileRequest(profileId))

            _processing.value = false
            // The name is read from the profile details held in memory, so it is still available
            // after deleteProfile has run. A failed deletion shows its message instead.
            if (result is DeleteProfile.DeleteProfileResult.Error) _userMessage.value = Event(result.message)
            else _profileRemovedEvent.postValue(Event(getProfileName()))
        }
    }
    /**
     * Every initiate method follows the same pattern. It overwrites any pending operation, so the
     * last one started before the PIN is entered is the one that runs. It then opens the PIN
     * screen, which needs the loaded profile name.
     */
    fun initiateSigingKeypairRemoval(keyId: String){
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.RemoveSigningKeys(keyId)
        navigateToPinScreen()
    }
    fun initiateProfileKeyPairGeneration() {
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.ProfileKeyPairGeneration
        navigateToPinScreen()
    }

    fun initiateProfilePublicKeyUpload() {
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.UploadProfilePublicKey
        navigateToPinScreen()
    }

    fun initiateDownloadRoles() {
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.DownloadRoles
        navigateToPinScreen()
    }
    fun initiateSigningKeyGeneration() {
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.SigningKeys
        navigateToPinScreen()
    }
    /**
     * The data is stored unchanged in the operation and passed as-is to the upload request once
     * the PIN arrives.
     */
    fun initiageTemporaryProfileGeneration(temporaryProfileData: TemporaryProfileData){
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.TemporaryProfile(temporaryProfileData)
        navigateToPinScreen()
    }
    fun initiageProfileActivation(temporaryProfileData: tempProfile){
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.ProfileActivation(temporaryProfileData)
        navigateToPinScreen()
    }
    fun initiageProfileDeActivation(temporaryProfileData: tempProfile){
        ongoingProfileKeyPairOperation = OngoingProfileKeyPairOperation.ProfileDeActivation(temporaryProfileData)
        navigateToPinScreen()
    }




    /**
     * Dispatches on the stored operation without clearing it. Because the property is a mutable
     * var, Kotlin cannot smart-cast it inside the branches, which is why the payload branches cast
     * it explicitly. Each branch starts its own coroutine and returns immediately.
     */
    fun onProfilePinEntered(pin: String) {
        when (ongoingProfileKeyPairOperation) {
            is OngoingProfileKeyPairOperation.ProfileKeyPairGeneration -> {
                internalGenerateProfileKeyPair(profileId, pin)
            }
            is OngoingProfileKeyPairOperation.UploadProfilePublicKey -> {
                internalUploadProfilePublicKey(profileId, pin)
            }
            is OngoingProfileKeyPairOperation.DownloadRoles ->{
                internalDownloadRoles(profileId,pin)
                // Two coroutines start here at once and both toggle the shared _processing flag,
                // so it reads false as soon as the first one finishes. Push registration needs the
                // token from the FirebaseMessaging callback in init; while it is pending or after
                // it failed, deviceToken is unset and only the roles are fetched.
                if (::deviceToken.isInitialized) pushNotification(profileId, pin, deviceToken)
            }
            is OngoingProfileKeyPairOperation.SigningKeys -> {
                 internalGenerateSigningKeyPair(profileId,pin)
            }
            is OngoingProfileKeyPairOperation.TemporaryProfile -> {
                // For example, after initiageTemporaryProfileGeneration(data) followed by a
                // correct PIN, this sends an UploadTemporaryProfileDetailsRequest(profileId, pin,
                // data).
                internalTemporaryProfileGeneration(profileId,pin,
                    (ongoingProfileKeyPairOperation as OngoingProfileKeyPairOperation.TemporaryProfile).temporaryProfileData)
            }
            is OngoingProfileKeyPairOperation.ProfileActivation ->{
                internalProfileActivation(profileId,pin,
                    (ongoingProfileKeyPairOperation as OngoingProfileKeyPairOperation.ProfileActivation).temporaryProfileData)
            }
            is OngoingProfileKeyPairOperation.ProfileDeActivation -> {
                internalProfileDeActivation(profileId,pin,
                    (ongoingProfileKeyPairOperation as OngoingProfileKeyPairOperation.ProfileDeActivation).temporaryProfileData)
            }
            is OngoingProfileKeyPairOperation.RemoveSigningKeys ->{
                internalSigningKeyPairRemoval(profileId,pin,
                    (ongoingProfileKeyPairOperation as OngoingProfileKeyPairOperation.RemoveSigningKeys).keyId)
            }
            // Reached when a PIN arrives without a preceding initiate call, or after a callback
            // has already reset the operation.
            null -> {
                throw IllegalStateException("KeyPair operation requested before initializing state")
            }
        }
    }

    /**
     * The cancel, completed and error callbacks do the same thing: forget the pending operation
     * and emit GoBackToProfileDetails.
     */
    fun onProfilePinCancelled() {
        ongoingProfileKeyPairOperation = null
        goBackToProfileDetailsScreen()
    }

    fun onProfilePinOperationCompleted() {
        ongoingProfileKeyPairOperation = null
        goBackToProfileDetailsScreen()
    }

    fun onProfilePinOperationError(message: String) {
        ongoingProfileKeyPairOperation = null
        goBackToProfileDetailsScreen()
    }
   /**
    * Public so the screen can reload the keys, for example after a removal. The removal itself
    * does not refresh keydetails.
    */
   fun loadSigningKeyPair(){
        viewModelScope.launch {
            _processing.value = true

            val result = getSigningKeysFromDB(GetSigningKeysFromDB.GetSigningKeyFromDBRequest(profileId))

            _processing.value = false

            if (result is GetSigningKeysFromDB.GetSigningKeyFromDBResult.Success) {
                // Each database entry keeps only its key id and public key when converted to the
                // display type.
                val displayedKeys = result.SigningKeys.map { toKeys(it) }
                // postValue delivers on a later main-thread pass, while the keydetails assignment
                // below notifies observers at once. Observers therefore see the new list before
                // the KeysToDisplay navigation event.
                _navigationEvent.postValue(Event(NavigationEvent.KeysToDisplay(displayedKeys)))
                _keydetails.value = displayedKeys
            } else if (result is GetSigningKeysFromDB.GetSigningKeyFromDBResult.NoSigningKeysFound) {
                _keydetails.value = emptyList()

            }
            else if (result is GetSigningKeysFromDB.GetSigningKeyFromDBResult.Error) {
                _userMessage.value = Event(result.message)
            }
        }
   }

    /**
     * Loads the temporary profiles for this profile id into temprofile; an Error shows its message
     * and leaves the previous list.
     */
    fun loadTempProfile(){
        viewModelScope.launch {
            _processing.value = true

            val result = getProfileList(GetProfileList.GetProfileListRequest(profileId))

            _processing.value = false

            if (result is GetProfileList.GetProfileListResult.Success) {
                _temprofile.value = result.profileData
            } else if (result is GetProfileList.GetProfileListResult.Error) {
                _userMessage.value = Event(result.message)
            }
        }

    }



    /**
     * Runs after a correct PIN for the activation flow. The processing flag is cleared in each
     * outcome branch, not right after the call.
     */
    fun internalProfileActivation(profileId: Long,profilePin: String,temporaryProfileData: tempProfile){
        viewModelScope.launch {
            _processing.value = true

            val result = uploadTemporaryProfileDetails.activateProfile(
                UploadTemporaryProfileDetails.ActivateProfileRequest(
                    profileId,
                    profilePin,
                    temporaryProfileData
                )
            )

            // The success message is set first and notifies immediately. The PIN result is posted
            // and arrives afterwards.
            if(result is UploadTemporaryProfileDetails.ActivateProfileResult.Success){
                _userMessage.value = Event("Profile Activated Successfully.")
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
                _processing.value = false
            } else if (result is UploadTemporaryProfileDetails.ActivateProfileResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
                _processing.value = false
            } else if (result is UploadTemporaryProfileDetails.ActivateProfileResult.Error) {
                _userMessage.value = Event(result.message)
                _processing.value = false
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }

    /**
     * Mirrors the activation flow but calls deActivateProfile. The outcome mapping is the same:
     * success text, retry on a wrong PIN, message plus PinIsCorrect on Error.
     */
    fun internalProfileDeActivation(profileId: Long,profilePin: String,temporaryProfileData: tempProfile){
        viewModelScope.launch {
            _processing.value = true

            val result = uploadTemporaryProfileDetails.deActivateProfile(
                UploadTemporaryProfileDetails.DeActivateProfileRequest(
                    profileId,
                    profilePin,
                    temporaryProfileData
                )
            )

            if(result is UploadTemporaryProfileDetails.deActivateProfileResult.Success){
                _userMessage.value = Event("Profile Deactivated Successfully.")
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
                _processing.value = false
            } else if (result is UploadTemporaryProfileDetails.deActivateProfileResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
                _processing.value = false
            } else if (result is UploadTemporaryProfileDetails.deActivateProfileResult.Error) {
                _userMessage.value = Event(result.message)
                _processing.value = false
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }
    /**
     * Creates a temporary profile from the data captured when the flow started. The same three
     * outcomes are mapped as in activation.
     */
    private fun internalTemporaryProfileGeneration(profileId: Long,profilePin: String,temporaryProfileData: TemporaryProfileData){
        viewModelScope.launch {
            _processing.value = true

            val result = uploadTemporaryProfileDetails(
                UploadTemporaryProfileDetails.UploadTemporaryProfileDetailsRequest(
                    profileId,
                    profilePin,
                    temporaryProfileData
                )
            )

            if(result is UploadTemporaryProfileDetails.UploadTemporaryProfileDetailsResult.Success){
                _userMessage.value = Event("Profile Generated Successfully.")
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
                _processing.value = false
            } else if (result is UploadTemporaryProfileDetails.UploadTemporaryProfileDetailsResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
                _processing.value = false
            } else if (result is UploadTemporaryProfileDetails.UploadTemporaryProfileDetailsResult.Error) {
                _userMessage.value = Event(result.message)
                _processing.value = false
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }
    /**
     * Deletes one signing key by id. Success posts only PinIsCorrect, with no message, and
     * keydetails keeps the removed key until loadSigningKeyPair runs again.
     */
    fun internalSigningKeyPairRemoval(profileId: Long,pin: String,keyId:String){
        viewModelScope.launch {
            _processing.value = true

            val result = deleteSigningKey(DeleteSigningKey.DeletesigningKeyRequest(profileId,pin,keyId))

            _processing.value = false

            if (result is DeleteSigningKey.DeleteSigningKeyResult.Success) {

                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            } else if (result is DeleteSigningKey.DeleteSigningKeyResult.Error) {
                _userMessage.value = Event(result.message)
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }

            else if(result is DeleteSigningKey.DeleteSigningKeyResult.PinIsIncorrect){
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
            }
        }
    }
    /**
     * Unlike the other operations, processing is reset inside each matched branch rather than
     * right after the call returns.
     */
    private fun internalGenerateSigningKeyPair(profileId: Long, profilePin: String){
            viewModelScope.launch {
                _processing.value = true

                val result = generateSigningKeyPair(GenerateSigningKeyPair.SigningKeyPairGenerationRequest(profileId, profilePin))

                if (result is GenerateSigningKeyPair.SigningKeyPairGenerationResult.Success) {
                    // The returned status replaces signingKeyPairState, for example Generated with
                    // publicKeyUploaded false becomes KeyPairGenerated(false).
                    _signingKeyPairState.value = (result.signingKeyPairStatus.toViewModel())
                    _processing.value = false
                    _userMessage.value = Event("Key Pair Generated Successfully")
                    _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
                } else if (result is GenerateSigningKeyPair.SigningKeyPairGenerationResult.PinIsIncorrect) {
                    _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
                    _processing.value = false
                } else if (result is GenerateSigningKeyPair.SigningKeyPairGenerationResult.Error) {
                    _userMessage.value = Event(result.message)
                    _processing.value = false
                    _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
                }
            }
    }

    /**
     * A successful generation replaces profileKeyPairState with the status returned by the use
     * case, so the screen reflects the new key pair.
     */
    private fun internalGenerateProfileKeyPair(profileId: Long, profilePin: String) {
        viewModelScope.launch {
            _processing.value = true

            val result = generateProfileKeyPair(GenerateProfileKeyPair.ProfileKeyPairGenerationRequest(profileId, profilePin))

            _processing.value = false

            if (result is GenerateProfileKeyPair.ProfileKeyPairGenerationResult.Success) {
                _profileKeyPairState.value = result.profileKeyPairStatus.toViewModel()
                _userMessage.value = Event("Profile keypair generated")
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            } else if (result is GenerateProfileKeyPair.ProfileKeyPairGenerationResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
            } else if (result is GenerateProfileKeyPair.ProfileKeyPairGenerationResult.Error) {
                _userMessage.value = Event(result.message)
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }

    /**
     * The upload returns the updated key-pair status, so after success the state can show
     * KeyPairGenerated with the uploaded flag from that status.
     */
    private fun internalUploadProfilePublicKey(profileId: Long, profilePin: String) {
        viewModelScope.launch {
            _processing.value = true

            val result = uploadProfilePublicKey(UploadProfilePublicKey.UploadProfilePublicKeyRequest(profileId, profilePin))

            _processing.value = false

            if (result is UploadProfilePublicKey.UploadProfilePublicKeyResult.Success) {
                _profileKeyPairState.value = result.profileKeyPairStatus.toViewModel()
                _userMessage.value = Event("Profile public key uploaded")
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            } else if (result is UploadProfilePublicKey.UploadProfilePublicKeyResult.PinIsIncorrect) {
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
            } else if (result is UploadProfilePublicKey.UploadProfilePublicKeyResult.Error) {
                _userMessage.value = Event(result.message)
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }
    /**
     * The PIN screen's result for the roles flow comes only from here. The push registration
     * started alongside it never posts a PIN result.
     */
    private fun internalDownloadRoles(profileId: Long,profilePin:String){
        viewModelScope.launch {
            _processing.value = true

            val result = downloadRoles(
                DownloadRoles.DownloadRolesRequest(
                    profileId,
                    profilePin
                )
            )

            _processing.value = false

            if (result is DownloadRoles.DownloadRolesResult.Success) {
                _userMessage.value = Event("Roles Fetched")
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
            else if (result is DownloadRoles.DownloadRolesResult.PinIsIncorrect){
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsIncorrect))
            }
            else if (result is DownloadRoles.DownloadRolesResult.Error) {
                _userMessage.value = Event(result.message)
                _pinAttemptResult.postValue(Event(PinAttemptResult.PinIsCorrect))
            }
        }
    }
    /**
     * Registers the device token for this profile with the same PIN. Success and a wrong PIN emit
     * nothing, and only an Error shows its message.
     */
    private fun pushNotification(profileId: Long,pin:String,deviceToken:String){
        viewModelScope.launch {
            _processing.value = true

            val result = pushNotificationRegister(
                PushNotificationRegister.PushNotificationRegisterRequest(
                    profileId,
                    pin,
                    deviceToken
                )
            )

            _processing.value = false

            if (result is PushNotificationRegister.PushNotificationRegisterResult.Success) {
            } else if (result is PushNotificationRegister.PushNotificationRegisterResult.PinIsIncorrect) {
            } else if (result is PushNotificationRegister.PushNotificationRegisterResult.Error) {
                _userMessage.value = Event(result.message)
            }
        }
    }

    /**
     * Passes the profile id and its loaded name to the PIN screen; getProfileName throws if the
     * profile has not loaded.
     */
    fun navigateToPinScreen() {
        _navigationEvent.value = Event(
            NavigationEvent.EnterProfilePin(
                profileId,
                getProfileName()
            )
        )
    }

    private fun goBackToProfileDetailsScreen() {
        _navigationEvent.value = Event(NavigationEvent.GoBackToProfileDetails)
    }

  /**
   * Private extension helpers kept in the companion; they are still visible to the enclosing
   * class's methods.
   */
  companion object {
      /**
       * Keeps the uploaded flag when a pair exists. For example, Generated with publicKeyUploaded
       * true becomes KeyPairGenerated(true), and NotGenerated becomes KeyPairNotGenerated.
       */
      private fun ProfileKeyPairStatus.toViewModel(): ProfileKeyPairState {
          return when (this) {
              is ProfileKeyPairStatus.Generated -> ProfileKeyPairState.KeyPairGenerated(publicKeyUploaded)
              ProfileKeyPairStatus.NotGenerated -> ProfileKeyPairState.KeyPairNotGenerated
          }
      }
      /**
       * Same mapping as for the profile key pair, applied to the signing key status types.
       */
      private fun SigningKeyPairStatus.toViewModel(): SigningKeyPairState {
          return when(this){
              is SigningKeyPairStatus.Generated -> SigningKeyPairState.KeyPairGenerated(publicKeyUploaded)
              SigningKeyPairStatus.NotGenerated -> SigningKeyPairState.KeyPairNotGenerated
          }
      }


      /**
       * Copies keyId and publickey from a database entry into a keys item, in that order.
       */
      private fun toKeys(key: GetSigningKeysFromDB.GetSigningKeyFromDBResult.Success.SigningKeysAvailableInDB): keys =
          keys(key.keyId,key.publickey)


  }

    /**
     * Holds the same dependencies as the view model, so a ViewModelProvider can construct it with
     * a fixed profile id.
     */
    class Factory(
        private val profileId: Long,
        private val viewProfile: ViewProfile,
        private val deleteProfile: DeleteProfile,
        private val generateProfileKeyPair: GenerateProfileKeyPair,
        private val uploadProfilePublicKey: UploadProfilePublicKey,
        private val downloadRoles: DownloadRoles,
        private val generateSigningKeyPair: GenerateSigningKeyPair,
        private val getSigningKeysFromDB: GetSigningKeysFromDB,
        private val deleteSigningKey: DeleteSigningKey,
        private val pushNotificationRegister: PushNotificationRegister,
        private val uploadTemporaryProfileDetails: UploadTemporaryProfileDetails,
        private val getProfileList: GetProfileList
    ) : ViewModelProvider.Factory {
        /**
         * Builds a ViewProfileViewModel whatever modelClass is requested and casts it to T without
         * checking.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ViewProfileViewModel(
                profileId,
                viewProfile,
                deleteProfile,
                generateProfileKeyPair,
                uploadProfilePublicKey,
                downloadRoles,
                generateSigningKeyPair,
                getSigningKeysFromDB,
                deleteSigningKey,
                pushNotificationRegister,
                uploadTemporaryProfileDetails,
                getProfileList
            ) as T
        }
    }

    /**
     * Object cases need no data. Data cases carry what the action needs after the PIN: the
     * temporary profile data or the signing key id.
     */
    sealed class OngoingProfileKeyPairOperation {
        object ProfileKeyPairGeneration : OngoingProfileKeyPairOperation()
        object UploadProfilePublicKey : OngoingProfileKeyPairOperation()
        object DownloadRoles:OngoingProfileKeyPairOperation()
        object SigningKeys : OngoingProfileKeyPairOperation()
        data class TemporaryProfile(val temporaryProfileData: TemporaryProfileData): OngoingProfileKeyPairOperation()
        data class ProfileActivation(val temporaryProfileData: tempProfile): OngoingProfileKeyPairOperation()
        data class ProfileDeActivation(val temporaryProfileData: tempProfile): OngoingProfileKeyPairOperation()
        data class RemoveSigningKeys(val keyId: String): OngoingProfileKeyPairOperation()
    }
}
