/*
 * Shows one stored profile and runs the actions on it and its keys, with the profile id read from
 * the launch intent. The id and a set of use cases are handed to a ViewProfileViewModel factory;
 * the use cases are built over one database and one shared HTTP client. The activity then turns
 * the view model's LiveData events into fragment transactions, toasts, a progress bar and dialogs.
 * PIN entry runs in a loop: the PIN fragment posts PinEvents through SharedProfilePinViewModel,
 * the activity forwards them to ViewProfileViewModel, and that model's PinAttemptResult is passed
 * back to the shared model. The activity ends with RESULT_FAILED or RESULT_PROFILE_DELETED, and
 * SecurityUtils checks run on create, restart and resume.
 */
package io.alnelio.android.core.viewprofile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import io.alnelio.android.core.R
import io.alnelio.android.core.addprofile.adapter.ProfileRegistrationApi
import io.alnelio.android.core.addprofile.domain.PushNotificationRegisterImpl
import io.alnelio.android.core.common.SecurityUtils
import io.alnelio.android.core.common.domain.DeleteProfileImpl
import io.alnelio.android.core.common.domain.DeleteSigningKeyImpl
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.SigningKeyPairDatabaseAdapter
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.PinEvent
import io.alnelio.android.core.common.ui.ProfileDeletedAfterBruteForceAlert
import io.alnelio.android.core.common.ui.SharedProfilePinViewModel
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.cryptography.SHA256withECDSA
import io.alnelio.android.core.cryptography.Secp256k1ECKeyPairGenerator
import io.alnelio.android.core.cryptography.SigningKeyPairGenerator
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.profilepin.ProfilePinFragment
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.viewprofile.adapter.DefaultProfileListDownloader
import io.alnelio.android.core.viewprofile.adapter.DefaultProfilePublicKeyUploader
import io.alnelio.android.core.viewprofile.adapter.DefaultRemoveSignigKeyFingerprintUploader
import io.alnelio.android.core.viewprofile.adapter.DefaultRolesDownloader
import io.alnelio.android.core.viewprofile.adapter.DefaultSigningPublicKeyUploader
import io.alnelio.android.core.viewprofile.adapter.DefaultTemporaryProfileDetailsRequestor
import io.alnelio.android.core.viewprofile.domain.DownloadRolesImpl
import io.alnelio.android.core.viewprofile.domain.GenerateProfileKeyPairImpl
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPairImpl
import io.alnelio.android.core.viewprofile.domain.GetProfileListImpl
import io.alnelio.android.core.viewprofile.domain.GetSigningKeysFromDB
import io.alnelio.android.core.viewprofile.domain.GetSigningKeysFromDBImpl
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKeyImpl
import io.alnelio.android.core.viewprofile.domain.UploadSigningPublicKeyImpl
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetailsImpl
import io.alnelio.android.core.viewprofile.domain.ViewProfileImpl
import io.alnelio.android.core.viewprofile.ui.NavigationEvent
import io.alnelio.android.core.viewprofile.ui.ProfileDetailsFragment
import io.alnelio.android.core.viewprofile.ui.ProfileRemovedDialogFragment
import io.alnelio.android.core.viewprofile.ui.SigningKeysFragment
import io.alnelio.android.core.viewprofile.ui.TemporaryProfileFragment
import io.alnelio.android.core.viewprofile.ui.ViewProfileViewModel
import io.alnelio.android.core.viewprofile.ui.keys

/**
 * The `ViewProfileActivity` class is the main activity responsible for displaying
 * the details of a profile, performing various actions related to the profile and
 * its keys, and interacting with the user.
 */
class ViewProfileActivity :
    AppCompatActivity(),
    ProfileRemovedDialogFragment.ProfileRemovedDialogListener,
    ProfileDeletedAfterBruteForceAlert.ProfileDeletedAfterBruteForceAlertListener {
    /**
     * Assigned in setUpChildViews during onCreate; showProgress or hideProgress called before that
     * would throw UninitializedPropertyAccessException, which is why observers are registered only
     * after the views are set up.
     */
    private lateinit var progress: ProgressBar
    /**
     * Filled only by the KeysToDisplay branch of navigate, which appends every key it receives;
     * nothing in this class removes entries.
     */
    private val keyList : MutableList<keys> = mutableListOf()

    /**
     * Lazy so the intent is read only on first use, which is in onCreate; getProfileId throws
     * IllegalStateException if the intent carries no extras. ViewModelProvider returns the
     * instance already stored for this activity after a configuration change, so the factory only
     * constructs a new model when none exists yet.
     */
    private val viewModel: ViewProfileViewModel by lazy {
        val factory = getViewModelFactory(this, getProfileId(intent))
        ViewModelProvider(this, factory)[ViewProfileViewModel::class.java]
    }
    /**
     * Scoped to this activity, so any fragment hosted here that asks for the activity-scoped
     * SharedProfilePinViewModel receives this same instance; this is the channel between the PIN
     * screen and the activity.
     */
    private val sharedProfilePinViewModel: SharedProfilePinViewModel by viewModels()

    /**
     * Order matters: the layout must be inflated before findViewById in setUpChildViews, and the
     * progress bar must exist before observers that toggle it are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_profile)
        setUpChildViews()
        setUpViewModelObservers()
    }

    /**
     * On return from the stopped state Android calls onRestart, onStart and onResume in turn, so
     * in that case the security checks run twice.
     */
    override fun onRestart() {
        super.onRestart()
        SecurityUtils.performSecurityChecks(this)
    }

    /**
     * Runs on every return to the foreground, including the first launch, where onCreate has
     * already run the same checks.
     */
    override fun onResume() {
        super.onResume()
        SecurityUtils.performSecurityChecks(this)
    }

    /**
     * The toolbar up arrow behaves like the back button: it pops the fragment back stack if it has
     * entries, otherwise it finishes the activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Both deletion dialogs end the activity with the same code, so the caller cannot tell a
     * normal removal from a deletion after too many failed PINs.
     */
    override fun onProfileRemovedDialogDismissed() {
        exit(RESULT_PROFILE_DELETED)
    }

    override fun onProfileDeletedAfterBruteForceAlertDismissed() {
        exit(RESULT_PROFILE_DELETED)
    }

    private fun setUpChildViews() {
        progress = findViewById(R.id.view_profile_progress_bar)
    }

    private fun setUpViewModelObservers() {
        // processing drives the progress bar; GONE rather than INVISIBLE removes it from layout
        // while idle.
        viewModel.processing.observe(this) {
            if(it) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        // Each stream is wrapped in EventObserver, whose lambda receives the unwrapped payload, a
        // String message, a removed profile name, a NavigationEvent or a PinAttemptResult.
        viewModel.userMessage.observe(this, EventObserver { showToast(it) })
        viewModel.profileRemovedEvent.observe(this, EventObserver { showProfileRemovedDialog(it) })
        viewModel.navigationEvent.observe(this, EventObserver { navigate(it) })
        viewModel.pinAttemptResult.observe(this, EventObserver { onPinAttemptResult(it) })

        // PIN events come from the shared view model, not from ViewProfileViewModel, and are
        // routed by onPinEvent.
        sharedProfilePinViewModel.pinEvent.observe(this, EventObserver { onPinEvent(it) })
        // Runs once more at creation, in addition to the onResume run that follows on first
        // launch.
        SecurityUtils.performSecurityChecks(this)
    }

    @SuppressLint("CommitTransaction")
    private fun navigate(navigationEvent: NavigationEvent) {
        // Dispatches on the event type; KeysToDisplay only stores keys and changes no UI. An event
        // matching no branch is ignored.
        if(navigationEvent is NavigationEvent.ShowProfileDetails) {
            showProfileDetails()
        } else if(navigationEvent is NavigationEvent.KeysToDisplay){
            // The range 0..size-1 is empty for an empty list, so nothing is added; for three keys,
            // indices 0, 1 and 2 are appended in order.
            for(i in 0..navigationEvent.keys.size-1){
                keyList.add(navigationEvent.keys[i]);
            }
        } else if(navigationEvent is NavigationEvent.ShowSigningKeyDetails){
            showSigningKeysFragment();
            } else if(navigationEvent is NavigationEvent.EnterProfilePin) {
            openProfilePinScreen(navigationEvent.profileId, navigationEvent.profileName)
        } else if(navigationEvent is NavigationEvent.ShowTemporaryProfileDetails) {
            showTemporaryProfileFragment()
        }else if(navigationEvent is NavigationEvent.ExitOnFailure) {
            exit(RESULT_FAILED)
        } else if (navigationEvent == NavigationEvent.GoBackToProfileDetails) {
            // Pops every back-stack entry down to and including the one named
            // BACK_STACK_STATE_PROFILE_DETAILS, which openProfilePinScreen records, so the PIN
            // screen goes and the fragment that was there before comes back. If no entry has that
            // name, nothing is popped.
            supportFragmentManager.popBackStackImmediate(BACK_STACK_STATE_PROFILE_DETAILS, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
    /**
     * Replaces whatever fragment fills the container and records a back-stack entry named
     * "signingKeys", so back restores the previous fragment instead of closing the activity.
     */
    @SuppressLint("CommitTransaction")
    private fun showSigningKeysFragment(){
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.view_profile_fragment_container_view,
                SigningKeysFragment.newInstance(),
                "signingKeys"
            )
            .setReorderingAllowed(true)
            .addToBackStack("signingKeys")
            .commit()
    }
    /**
     * Same pattern as the signing keys screen, with its own tag and back-stack name
     * "temporaryProfile".
     */
    private fun showTemporaryProfileFragment(){
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.view_profile_fragment_container_view,
                TemporaryProfileFragment.newInstance(),
                "temporaryProfile"
            )
            .setReorderingAllowed(true)
            .addToBackStack("temporaryProfile")
            .commit()
    }

    /**
     * Relays the view model's verdict on a submitted PIN to the shared model, where the PIN screen
     * can react; any other PinAttemptResult value is ignored.
     */
    private fun onPinAttemptResult(pinAttemptResult: PinAttemptResult) {
        if (pinAttemptResult == PinAttemptResult.PinIsCorrect) {
            sharedProfilePinViewModel.notifyCorrectPinAttempt()
        } else if (pinAttemptResult == PinAttemptResult.PinIsIncorrect) {
            sharedProfilePinViewModel.notifyIncorrectPinAttempt()
        }
    }

    /**
     * Forwards what happened on the PIN screen to ViewProfileViewModel. The brute-force deletion
     * case is handled here instead: its alert's dismissal callback exits with
     * RESULT_PROFILE_DELETED.
     */
    private fun onPinEvent(pinEvent: PinEvent) {
        if (pinEvent is PinEvent.Submitted) {
            viewModel.onProfilePinEntered(pinEvent.pin)
        } else if (pinEvent == PinEvent.Cancelled) {
            viewModel.onProfilePinCancelled()
        } else if (pinEvent == PinEvent.Complete) {
            viewModel.onProfilePinOperationCompleted()
        } else if(pinEvent is PinEvent.Error) {
            viewModel.onProfilePinOperationError(pinEvent.message)
        } else if (pinEvent is PinEvent.ProfileDeletedOnTooManyFailedAttempts) {
            showProfileDeletedAfterBruteForceAlert(pinEvent.profileName)
        }
    }

    /**
     * Uses add without a back-stack entry, so this fragment is the base of the container; pressing
     * back while it shows finishes the activity rather than popping to an empty container.
     */
    @SuppressLint("CommitTransaction")
    private fun showProfileDetails() {
        supportFragmentManager.beginTransaction()
            .add(
                R.id.view_profile_fragment_container_view,
                ProfileDetailsFragment.newInstance(),
                TAG_PROFILE_DETAILS_FRAGMENT
            )
            .setReorderingAllowed(true)
            .commit()
    }

    /**
     * Replaces the current fragment with the PIN screen and records the replacement under
     * BACK_STACK_STATE_PROFILE_DETAILS; both back and the GoBackToProfileDetails event undo it to
     * bring the earlier fragment back.
     */
    @SuppressLint("CommitTransaction")
    private fun openProfilePinScreen(profileId: Long, profileName: String) {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.view_profile_fragment_container_view,
                ProfilePinFragment.newInstance(profileId, profileName),
                TAG_PROFILE_PIN_FRAGMENT
            )
            .setReorderingAllowed(true)
            .addToBackStack(BACK_STACK_STATE_PROFILE_DETAILS)
            .commit()
    }

    /**
     * Visibility is the only state the progress bar carries; it is driven solely by the processing
     * observer.
     */
    private fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progress.visibility = View.GONE
    }

    /**
     * LENGTH_SHORT keeps each message brief; messages arrive from the view model's userMessage
     * stream.
     */
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The dialog is shown through the fragment manager under a fixed tag; this activity implements
     * its listener, so dismissal lands in onProfileRemovedDialogDismissed.
     */
    private fun showProfileRemovedDialog(removedProfileName: String) {
        ProfileRemovedDialogFragment
            .newInstance(removedProfileName)
            .show(supportFragmentManager, TAG_PROFILE_REMOVED_DIALOG_FRAGMENT)
    }

    /**
     * Mirrors the removed-profile dialog, with its own tag and its dismissal landing in
     * onProfileDeletedAfterBruteForceAlertDismissed.
     */
    private fun showProfileDeletedAfterBruteForceAlert(removedProfileName: String) {
        ProfileDeletedAfterBruteForceAlert
            .newInstance(removedProfileName)
            .show(supportFragmentManager, TAG_PROFILE_DELETED_BRUTE_FORCE_ALERT)
    }

    /**
     * setResult must precede finish so the code is delivered to the activity that started this one
     * for a result.
     */
    private fun exit(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    companion object {
        /**
         * Request code for callers that start this activity for a result; the two result codes are
         * checked against it there.
         */
        const val REQUEST_CODE = 200

        /**
         * Custom result codes sit above RESULT_FIRST_USER, so they cannot collide with RESULT_OK
         * (-1) or RESULT_CANCELED (0).
         */
        const val RESULT_FAILED = 250

        const val RESULT_PROFILE_DELETED = 251

        /**
         * Shared by getIntent, which writes the id, and getProfileId, which reads it back.
         */
        private const val PROFILE_ID_KEY = "profile_id"

        private const val TAG_PROFILE_REMOVED_DIALOG_FRAGMENT = "profileRemovedDialogFragment"

        private const val TAG_PROFILE_DELETED_BRUTE_FORCE_ALERT = "profileDeletedAfterBruteForceAlert"

        private const val TAG_PROFILE_DETAILS_FRAGMENT = "profileDetailsFragment"

        private const val TAG_PROFILE_PIN_FRAGMENT = "profilePinFragment"

        private const val BACK_STACK_STATE_PROFILE_DETAILS = "profile_details"

        /**
         * Builds the only launch intent this class knows how to read; starting the activity
         * without it makes getProfileId fail when the view model is first accessed.
         */
        fun getIntent(context: Context, profileId: Long) =
            Intent(context, ViewProfileActivity::class.java).apply {
                putExtra(PROFILE_ID_KEY, profileId)
            }

        /**
         * Fails only when the extras bundle is missing. If extras exist but lack the key,
         * Bundle.getLong returns 0, so an intent carrying only unrelated extras yields profile id
         * 0.
         */
        private fun getProfileId(intent: Intent) =
            checkNotNull(intent.extras) {
                "Profile id must be passed"
            }.getLong(PROFILE_ID_KEY)

        /**
         * Copies keyId and publickey positionally into the keys constructor, in that order.
         */
        private fun GetSigningKeysFromDB.GetSigningKeyFromDBResult.Success.SigningKeysAvailableInDB.toKeys() : keys{
            return keys(keyId,publickey)
        }

        /**
         * Every use case gets its own adapter instances over DAOs of the one database from
         * getInstance. Every uploader and downloader shares OkHttpAlneLioClient.INSTANCE. Only
         * registrationApi is built once and held in a local.
         */
        private fun getViewModelFactory(context: Context, profileId: Long): ViewProfileViewModel.Factory {
            val db = AlneLioDatabase.getInstance(context)
            val registrationApi = ProfileRegistrationApi(alneLioHttpClient = OkHttpAlneLioClient.INSTANCE)
            // GenerateSigningKeyPairImpl receives an UploadSigningPublicKeyImpl as a dependency,
            // so generating a signing key pair and uploading its public key are composed inside
            // one use case. Each DefaultProfileEncryptionKeyProvider gets a fresh
            // AndroidSecureIdProvider over the same context.
            return ViewProfileViewModel.Factory(
                profileId = profileId,
                viewProfile = ViewProfileImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    profileKeyPairDatabase = ProfileKeyPairDatabaseAdapter(profileKeyPairDao = db.profileKeyPairDao())
                ),
                deleteProfile = DeleteProfileImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    organizationDetailDatabase = OrganizationDetailDatabaseAdapter(organizationDetailDao = db.organizationDetailDao()),
                    profileRoleDatabase = ProfileRoleDatabaseAdapter(profileRoleDao = db.profileroleDao())
                ),
                generateProfileKeyPair = GenerateProfileKeyPairImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    ecKeyPairGenerator = Secp256k1ECKeyPairGenerator(),
                    profileKeyPairDatabase = ProfileKeyPairDatabaseAdapter(profileKeyPairDao = db.profileKeyPairDao()),
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                        deviceIdProvider = AndroidSecureIdProvider(context),
                    ),
                    datasetDatabase = DatasetDatabaseAdapter(datasetDao = db.datasetDao())
                ),
                uploadProfilePublicKey = UploadProfilePublicKeyImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    datasetDatabase = DatasetDatabaseAdapter(datasetDao = db.datasetDao()),
                    profileKeyPairDatabase = ProfileKeyPairDatabaseAdapter(profileKeyPairDao = db.profileKeyPairDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    ecdsa = SHA256withECDSA(),
                    profilePublicKeyUploader = DefaultProfilePublicKeyUploader(
                        alneLioHttpClient = OkHttpAlneLioClient.INSTANCE
                    ),
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                        deviceIdProvider = AndroidSecureIdProvider(context),
                    )
                ),
                downloadRoles = DownloadRolesImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    rolesDownloader = DefaultRolesDownloader(
                        alneLioHttpClient = OkHttpAlneLioClient.INSTANCE
                    ),
                    profileRoleDatabase = ProfileRoleDatabaseAdapter(profileRoleDao = db.profileroleDao()),
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                        deviceIdProvider = AndroidSecureIdProvider(context)
                    )
                ),
                generateSigningKeyPair = GenerateSigningKeyPairImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    ed25519KeyPairGenerator = SigningKeyPairGenerator(),
                    signingKeyPairDatabase = SigningKeyPairDatabaseAdapter(signingKeyPairDao = db.signingKeyPairDao()),
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                        deviceIdProvider = AndroidSecureIdProvider(context),
                    ),
                    uploadSigningPublicKey = UploadSigningPublicKeyImpl(
                        profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                        profileDataEncryption = ProfileDataEncryptionService(),
                        DefaultSigningPublicKeyUploader(
                            alneLioHttpClient = OkHttpAlneLioClient.INSTANCE
                        ),
                        profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                            deviceIdProvider = AndroidSecureIdProvider(context),
                        ),
                    ),
                    datasetDatabase = DatasetDatabaseAdapter(datasetDao = db.datasetDao())
                ),
                getSigningKeysFromDB = GetSigningKeysFromDBImpl(
                    signingKeyPairDatabase = SigningKeyPairDatabaseAdapter(signingKeyPairDao = db.signingKeyPairDao())
                ),
                deleteSigningKey = DeleteSigningKeyImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    signingKeyPairDatabase = SigningKeyPairDatabaseAdapter(signingKeyPairDao = db.signingKeyPairDao()),
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(deviceIdProvider = AndroidSecureIdProvider(context)),
                    removeSignigKeyFingerprintUploader = DefaultRemoveSignigKeyFingerprintUploader(
                        alneLioHttpClient = OkHttpAlneLioClient.INSTANCE
                    )
                ),
                pushNotificationRegister = PushNotificationRegisterImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    profileRegistrationGateway = registrationApi,
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                        deviceIdProvider = AndroidSecureIdProvider(context)
                    ),
                    datasetDatabase = DatasetDatabaseAdapter(datasetDao = db.datasetDao())
                ),
                uploadTemporaryProfileDetails = UploadTemporaryProfileDetailsImpl(
                    profileDatabase = ProfileDatabaseAdapter(profileDao = db.profileDao()),
                    datasetDatabase=DatasetDatabaseAdapter(datasetDao = db.datasetDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    profileEncryptionKeyProvider = DefaultProfileEncryptionKeyProvider(
                        deviceIdProvider = AndroidSecureIdProvider(context)
                    ),
                    temporaryProfileDetailsRequestor = DefaultTemporaryProfileDetailsRequestor(alneLioHttpClient = OkHttpAlneLioClient.INSTANCE)
                ),
                getProfileList = GetProfileListImpl(
                    profileListDownloader = DefaultProfileListDownloader(
                        alneLioHttpClient = OkHttpAlneLioClient.INSTANCE
                    ),
                    datasetDatabase=DatasetDatabaseAdapter(datasetDao = db.datasetDao()),
                    profileDatabase=ProfileDatabaseAdapter(profileDao = db.profileDao())
                )
            )
        }
    }



}
