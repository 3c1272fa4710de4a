/*
 * Runs the add-profile flow on one screen. The activity builds an AddProfileViewModel from a
 * factory wired with use-case implementations. It then reacts to the view model's LiveData streams
 * by swapping fragments in one container, starting a QR scan, toggling a progress bar, showing
 * toasts and finishing with RESULT_OK or RESULT_CANCELED. Profile data enters in two ways: a data
 * extra read in onCreate, and a ZXing scan result in onActivityResult. Both paths end in
 * viewModel.onAddProfileQRScanned. Security checks run in onCreate (through observer setup),
 * onRestart and onResume.
 */
package io.alnelio.android.core.addprofile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.integration.android.IntentIntegrator
import io.alnelio.android.core.R
import io.alnelio.android.core.addprofile.adapter.ProfileRegistrationApi
import io.alnelio.android.core.addprofile.domain.AutoOSMImpl
import io.alnelio.android.core.addprofile.domain.DefaultAddProfileDataParser
import io.alnelio.android.core.addprofile.domain.PushNotificationRegisterImpl
import io.alnelio.android.core.addprofile.domain.RegisterProfileImpl
import io.alnelio.android.core.addprofile.domain.SaveProfileImpl
import io.alnelio.android.core.addprofile.domain.VerifyRegistrationImpl
import io.alnelio.android.core.addprofile.ui.AddProfileEvent
import io.alnelio.android.core.addprofile.ui.AddProfileSuccessBottomSheet
import io.alnelio.android.core.addprofile.ui.AddProfileViewModel
import io.alnelio.android.core.addprofile.ui.countrycode.CountryCodePickerFragment
import io.alnelio.android.core.addprofile.ui.register.RegisterProfileFragment
import io.alnelio.android.core.addprofile.ui.save.SaveProfileFragment
import io.alnelio.android.core.addprofile.ui.verify.VerifyProfileFragment
import io.alnelio.android.core.common.SecurityUtils
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.SigningKeyPairDatabaseAdapter
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.cryptography.SHA256withECDSA
import io.alnelio.android.core.cryptography.Secp256k1ECKeyPairGenerator
import io.alnelio.android.core.cryptography.SigningKeyPairGenerator
import io.alnelio.android.core.cryptography.decodeBase64String
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.viewprofile.adapter.DefaultProfilePublicKeyUploader
import io.alnelio.android.core.viewprofile.adapter.DefaultRolesDownloader
import io.alnelio.android.core.viewprofile.adapter.DefaultSigningPublicKeyUploader
import io.alnelio.android.core.viewprofile.domain.DownloadRolesImpl
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPairImpl
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKeyImpl
import io.alnelio.android.core.viewprofile.domain.UploadSigningPublicKeyImpl

/**
 * Activity to hold the UI responsible for the new user to add their profile to application.
 */
class AddProfileActivity : AppCompatActivity(), AddProfileSuccessBottomSheet.AddProfileSuccessBottomSheetListener {

    /**
     * Lazily created [AddProfileViewModel]. Creation relies on the mode passed in the intent
     * while launching this [AddProfileActivity] activity, so it is delayed until first use.
     */
    private val viewModel: AddProfileViewModel by lazy {
        // ViewModelProvider hands back the existing AddProfileViewModel for this activity after a
        // configuration change, so the factory's create is only used the first time.
        // getViewModelFactory still builds the whole adapter graph on every first access, and
        // getAddProfileMode throws IllegalStateException if the mode extra is missing.
        ViewModelProvider(
            this,
            getViewModelFactory(this, intent.getAddProfileMode())
        )[AddProfileViewModel::class.java]
    }

    /**
     * Assigned in setUpChildViews. showProgress or hideProgress running before that would throw
     * UninitializedPropertyAccessException, which is why onCreate finds the view before it
     * registers observers.
     */
    private lateinit var progressBar: ProgressBar

    /**
     * The order matters. The layout must be inflated before findViewById, and progressBar must be
     * set before the processing observer can fire. The data extra is handled last, so any events
     * it triggers in the view model already have observers attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_profile)
        setUpChildViews()
        setUpViewModelObservers()
        launchAddProfileFormFromDeepLink()
    }

    /**
     * Returning from the stopped state runs this and then onResume, so the security check runs
     * twice on that path.
     */
    override fun onRestart() {
        super.onRestart()
        SecurityUtils.performSecurityChecks(this)
    }

    /**
     * Repeats the security check every time the activity comes to the foreground, including the
     * first start after onCreate.
     */
    override fun onResume() {
        super.onResume()
        SecurityUtils.performSecurityChecks(this)
    }

    /**
     * The data extra is required on every launch. getAddProfileData throws IllegalStateException
     * when it is absent, so passing null to getIntent makes onCreate fail. An empty string is
     * accepted and simply skips parsing.
     */
    private fun launchAddProfileFormFromDeepLink() {
        if (intent.getAddProfileData().isNotEmpty()) {
            // Deep link data is "<org>/<auto-OSM token>", both base64. For "A/B", org is decode(A)
            // and the token is decode(B). For "A", the token is null. Segments after the second are
            // ignored.
            val split = intent.getAddProfileData().split("/")
            // String.split always yields at least one element, so split[0] exists even with no
            // '/'. A trailing slash such as "A/" gives ["A", ""], size 2, so the token branch runs
            // with an empty second segment.
            if (split.size > 1) {
                viewModel.onAddProfileQRScanned(
                    scannedData = split[0].decodeBase64String().toString(charset = Charsets.UTF_8),
                    autoOSMToken = split[1].decodeBase64String().toString(charset = Charsets.UTF_8)
                )
            } else {
                viewModel.onAddProfileQRScanned(
                    scannedData = split[0].decodeBase64String().toString(charset = Charsets.UTF_8),
                    autoOSMToken = null
                )
            }
        }
    }

    /**
     * IntentIntegrator.initiateScan starts the scanner under IntentIntegrator.REQUEST_CODE, so
     * only that code is handled here. Every other request code goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            IntentIntegrator.REQUEST_CODE -> {
                // Only RESULT_OK and RESULT_CANCELED are handled; any other result code from the
                // scanner leaves the flow unchanged.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // parseActivityResult pulls the decoded QR text out of the returned
                        // intent. For a scan of "X$Y", split gives ["X", "Y"], so X goes through
                        // unchanged and Y is base64-decoded into the token.
                        val contents =
                            IntentIntegrator.parseActivityResult(
                                requestCode,
                                resultCode,
                                data
                            ).contents
                        // Org data, optionally followed by '$' and the base64-encoded auto-OSM token
                        val split = contents.split('$')
                        // Unlike the deep link path, org is passed as scanned, without base64
                        // decoding. Only the token part is decoded. Segments after the second
                        // are ignored.
                        if (split.size > 1) {
                            viewModel.onAddProfileQRScanned(
                                scannedData = split[0],
                                autoOSMToken = split[1].decodeBase64String()
                                    .toString(charset = Charsets.UTF_8)
                            )
                        } else {
                            viewModel.onAddProfileQRScanned(
                                scannedData = split[0],
                                autoOSMToken = null
                            )
                        }
                    }

                    // Backing out of the scanner ends the whole add-profile flow, not just the
                    // scan step.
                    Activity.RESULT_CANCELED -> abortAddProfile()
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Callback from AddProfileSuccessBottomSheet through the listener interface this activity
     * implements. Accepting the success sheet reports RESULT_OK to the caller and closes the
     * activity.
     */
    override fun onAddProfileSuccessAccepted() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setUpChildViews() {
        this.progressBar = findViewById(R.id.add_profile_progress_indicator)
    }

    /**
     * Each stream is observed with this activity as lifecycle owner. Callbacks are therefore
     * delivered only while it is at least started and are removed when it is destroyed.
     */
    private fun setUpViewModelObservers() {
        viewModel.processing.observe(this) { processing ->
            if (processing) showProgress() else hideProgress()
        }
        viewModel.userMessage.observe(
            this, EventObserver { message ->
                this.showToast(message)
            }
        )
        // Exactly four AddProfileEvent values are acted on here. An event that matches none of
        // them falls through every branch and does nothing.
        viewModel.addProfileEvent.observe(
            this, EventObserver { event ->
                if (event == AddProfileEvent.VerifyProfile) {
                    openProfileVerificationScreen()
                } else if (event == AddProfileEvent.SaveProfile) {
                    openSaveProfileScreen()
                } else if (event == AddProfileEvent.ProfileSaved) {
                    showSuccessMessage()
                } else if (event == AddProfileEvent.Abort) {
                    abortAddProfile()
                }
            }
        )
        viewModel.scanQrCodeEvent.observe(
            this, EventObserver {
                openQRScanner()
            }
        )
        viewModel.showProfileFormEvent.observe(
            this, EventObserver {
                openProfileRegistrationScreen()
            }
        )

        viewModel.showCountryCodeEvent.observe(
            this, EventObserver {
                openCountryCodePickerScreen()
            }
        )

        // This call is the security check for the onCreate path, because setUpViewModelObservers
        // runs only from onCreate.
        SecurityUtils.performSecurityChecks(this)
    }

    /**
     * Reports RESULT_CANCELED to the caller. It is reached both from the view model's Abort event
     * and from a cancelled scan.
     */
    private fun abortAddProfile() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Configures the ZXing scanner for QR codes only, on camera 0, with no beep and no saved
     * barcode image. The result comes back in onActivityResult.
     */
    private fun openQRScanner() {
        IntentIntegrator(this).run {
            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            setCameraId(0)
            setBeepEnabled(false)
            setBarcodeImageEnabled(false)
            initiateScan()
        }
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * Uses add rather than replace, so the form is placed on top of whatever the container already
     * holds. No back-stack entry is recorded.
     */
    private fun openProfileRegistrationScreen() {
        supportFragmentManager.commit {
            add(
                R.id.add_profile_fragment_container,
                RegisterProfileFragment.newInstance(),
                TAG_REGISTER_PROFILE_FRAGMENT
            )
            setReorderingAllowed(true)
        }
    }
    /**
     * Also an add without a back-stack entry, so the picker is layered over the registration form
     * instead of replacing it.
     */
    private fun openCountryCodePickerScreen() {
        supportFragmentManager.commit {
            add(
                R.id.add_profile_fragment_container,
                CountryCodePickerFragment.newInstance(),
                TAG_COUNTRY_CODE_FRAGMENT
            )
            setReorderingAllowed(true)
        }
    }

    /**
     * replace removes every fragment in the container, including the registration form and any
     * country picker, before adding the verification screen. In MANUAL mode the recorded entry
     * lets a back-stack pop bring the registration form back.
     */
    private fun openProfileVerificationScreen() {
        supportFragmentManager.commit {
            replace(
                R.id.add_profile_fragment_container,
                VerifyProfileFragment.newInstance(),
                TAG_VERIFY_PROFILE_FRAGMENT
            )
            setReorderingAllowed(true)
            // Only manual entry keeps the registration form on the back stack
            if (viewModel.addProfileMode == AddProfileMode.MANUAL) addToBackStack(BACK_STACK_STATE_REGISTER_PROFILE)
        }
    }

    /**
     * Replaces the verification screen. This transaction records no back-stack entry of its own.
     */
    private fun openSaveProfileScreen() {
        supportFragmentManager.commit {
            replace(
                R.id.add_profile_fragment_container,
                SaveProfileFragment.newInstance(),
                TAG_SAVE_PROFILE_FRAGMENT
            )
            setReorderingAllowed(true)
        }
    }

    /**
     * The sheet is shown through the activity's fragment manager. Acceptance comes back through
     * onAddProfileSuccessAccepted, which this activity provides as the sheet's listener.
     */
    private fun showSuccessMessage() {
        val addProfileSuccessBottomSheet: AddProfileSuccessBottomSheet =
            AddProfileSuccessBottomSheet.newInstance()
        addProfileSuccessBottomSheet.show(supportFragmentManager, TAG_ADD_PROFILE_SUCCESS_BOTTOM_SHEET)
    }

    companion object {
        const val REQUEST_CODE = 100
        const val MODE_QR_SCAN = 101
        const val MODE_MANUAL = 102
        private const val TAG_REGISTER_PROFILE_FRAGMENT = "registerProfileFragment"
        private const val TAG_COUNTRY_CODE_FRAGMENT = "countryCodeFragment"
        private const val TAG_VERIFY_PROFILE_FRAGMENT = "verifyProfileFragment"
        private const val TAG_SAVE_PROFILE_FRAGMENT = "saveProfileFragment"
        private const val TAG_ADD_PROFILE_SUCCESS_BOTTOM_SHEET = "addProfileSuccessBottomSheet"
        private const val TAG_ADD_PROFILE_OPTIONS_DIALOG_FRAGMENT = "addProfileOptionsDialogFragment"

        private const val BACK_STACK_STATE_REGISTER_PROFILE = "register_profile"

        /**
         * Extra key for the Parcelable AddProfileMode. It is written by getIntent and read by
         * getAddProfileMode when the view model is first created.
         */
        const val EXTRA_ADD_PROFILE_MODE = "alnelio.intent.extra.ADD_PROFILE_MODE"

        /**
         * Extra key for the profile data string. It is written by getIntent and read in onCreate,
         * where its absence throws.
         */
        const val ADD_PROFILE_DATA = "data"


        /**
         * Each use case gets its own adapters and encryption services. All of them share one
         * AlneLioDatabase instance and OkHttpAlneLioClient.INSTANCE. profileRegistrationApi is the
         * one object shared between RegisterProfileImpl, VerifyRegistrationImpl and
         * PushNotificationRegisterImpl.
         */
        private fun getViewModelFactory(
            context: Context,
            addProfileMode: AddProfileMode
        ): AddProfileViewModel.Factory {
            val alneLioDatabase = AlneLioDatabase.getInstance(context)
            val profileRegistrationApi = ProfileRegistrationApi(OkHttpAlneLioClient.INSTANCE)
            // Positional and named arguments are mixed here. Kotlin only accepts the named ones in
            // their declared positions, so this argument order must keep matching the Factory
            // constructor. Every use case gets its own ProfileDataEncryptionService and key
            // provider instances.
            return AddProfileViewModel.Factory(
                addProfileMode,
                RegisterProfileImpl(
                    profileRegistrationApi,
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao())
                ),
                VerifyRegistrationImpl(profileRegistrationApi),
                SaveProfileImpl(
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                    datasetDatabase = DatasetDatabaseAdapter(alneLioDatabase.datasetDao()),
                    OrganizationDetailDatabaseAdapter(alneLioDatabase.organizationDetailDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context)),
                    Secp256k1ECKeyPairGenerator(),
                    ProfileKeyPairDatabaseAdapter(alneLioDatabase.profileKeyPairDao())
                ),
                parseAddProfileData = DefaultAddProfileDataParser(),
                DownloadRolesImpl(
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    DefaultRolesDownloader(OkHttpAlneLioClient.INSTANCE),
                    ProfileRoleDatabaseAdapter(alneLioDatabase.profileroleDao()),
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))
                ),
                GenerateSigningKeyPairImpl(
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    ed25519KeyPairGenerator = SigningKeyPairGenerator(),
                    SigningKeyPairDatabaseAdapter(alneLioDatabase.signingKeyPairDao()),
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context)),
                    UploadSigningPublicKeyImpl(
                        ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                        ProfileDataEncryptionService(),
                        DefaultSigningPublicKeyUploader(OkHttpAlneLioClient.INSTANCE),
                        DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))
                    ),
                    DatasetDatabaseAdapter(alneLioDatabase.datasetDao())
                ),
                AutoOSMImpl(
                    DefaultOSMDownloader(OkHttpAlneLioClient.INSTANCE),
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))
                ),
                pushNotificationRegister = PushNotificationRegisterImpl(
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    profileRegistrationGateway = profileRegistrationApi,
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context)),
                    DatasetDatabaseAdapter(alneLioDatabase.datasetDao())
                ),
                UploadProfilePublicKeyImpl(
                    ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                    DatasetDatabaseAdapter(alneLioDatabase.datasetDao()),
                    ProfileKeyPairDatabaseAdapter(alneLioDatabase.profileKeyPairDao()),
                    profileDataEncryption = ProfileDataEncryptionService(),
                    SHA256withECDSA(),
                    DefaultProfilePublicKeyUploader(OkHttpAlneLioClient.INSTANCE),
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))
                )
            )
        }

        /**
         * Gets the intent to be used to launch the [AddProfileActivity]
         * @param context context to be used for [Intent]
         * @param mode the mode to be used for add new profile journey
         * @param addProfileData the add profile data passed on to the activity
         * @return the [Intent] to be used to launch the [AddProfileActivity]
         */
        fun getIntent(context: Context, mode: AddProfileMode, addProfileData: String?): Intent {
            // Builds an explicit intent for this activity carrying both extras that onCreate
            // reads.
            return Intent(context, AddProfileActivity::class.java).apply {
                // The cast picks the Parcelable overload of putExtra, so AddProfileMode must
                // implement Parcelable or this line throws ClassCastException.
                putExtra(EXTRA_ADD_PROFILE_MODE, mode as Parcelable)
                // A null addProfileData is stored as a null extra, and onCreate then throws when
                // it reads it. Callers without deep-link data should pass an empty string.
                putExtra(ADD_PROFILE_DATA, addProfileData)
            }
        }

        private fun Intent.getAddProfileMode(): AddProfileMode {
            // Fails with IllegalStateException when the intent has no extras or no mode. Since the
            // view model is created lazily, this surfaces during onCreate, at the first use of
            // viewModel.
            return extras?.getParcelable(EXTRA_ADD_PROFILE_MODE)
                ?: throw IllegalStateException("Mode must be passed")
        }

        /**
         * Despite the message, this runs on every launch, not only deep links. Missing extras or a
         * missing data string both throw, while an empty string is returned as is.
         */
        private fun Intent.getAddProfileData(): String {
            return extras?.getString(ADD_PROFILE_DATA)
                ?: throw IllegalStateException("No Data Found in Deeplink")
        }
    }

}
