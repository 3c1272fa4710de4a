/*
 * Runs the online swift login screen. It assembles its view model from database adapters, a shared
 * HTTP client and encryption helpers, then turns the view model's events into the progress bar,
 * toasts, profile and role pickers and a child PIN fragment. Picker choices and PIN events from
 * the activity-scoped shared view model are fed back into the view model, and PIN verdicts go back
 * to the shared model. On success a sheet is shown first, and the hosting activity hears Success
 * only after the sheet's delayed step. Cancels, failures and a profile deleted after too many PIN
 * attempts are reported to the activity straight away.
 */
package io.alnelio.android.core.swiftlogin.ui.onlinelogin

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import io.alnelio.android.core.R
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.PinEvent
import io.alnelio.android.core.common.ui.SharedProfilePinViewModel
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.profilepin.ProfilePinFragment
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.swiftlogin.SwiftLoginResultListener
import io.alnelio.android.core.swiftlogin.SwiftLoginResultListener.SwiftLoginResult
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetProfilesEligibleForCurrentOnlineLoginImpl
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRoleFromAuthenticationIDImpl
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligebleForCurrentOnlineLoginImpl
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.SwiftOnlineLoginImpl
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter.DefaultOnlineLoginRequestor
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter.DefaultRolesFromAuthenticationIDRequestor
import io.alnelio.android.core.swiftlogin.ui.common.SelectSwiftLoginProfileDialogFragment
import io.alnelio.android.core.swiftlogin.ui.common.SelectSwiftLoginRoleDialogFragment
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginProfile
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken

/**
 * Implements the picker and sheet listener interfaces so that profile choice, role choice, cancels
 * and the sheet's displayed signal all arrive here as plain method calls.
 */
class SwiftOnlineLoginFragment
    : Fragment(),
    SelectSwiftLoginProfileDialogFragment.SelectSwiftLoginProfileListener,
    SelectSwiftLoginRoleDialogFragment.SelectSwiftLoginRoleListener,
    LoginRequestSentBottomSheet.LoginRequestSentBottomSheetListener {

    // Runs once per fragment instance, when the viewModel delegate is first read. If a view model
    // already survives in the store, as after a configuration change, the factory built here goes
    // unused. Each call opens the database singleton and builds fresh adapters.
    private fun getViewModelFactory(
        context: Context,
        swiftOnlineLoginToken: SwiftLoginUiToken.SwiftOnlineLoginUiToken,
        swiftOnlineLoginStart: String
    ): SwiftOnlineLoginViewModel.Factory {
        val alneLioDatabase = AlneLioDatabase.getInstance(context)

        // Works out which local profiles can take part in this login by reading the profile,
        // dataset and organization detail tables.
        val getProfilesEligibleForCurrentOnlineLogin = GetProfilesEligibleForCurrentOnlineLoginImpl(
            ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
            DatasetDatabaseAdapter(alneLioDatabase.datasetDao()),
            OrganizationDetailDatabaseAdapter(alneLioDatabase.organizationDetailDao())
        )

        // The login start value goes in first. The device id is read from ANDROID_ID and turned
        // into text, so a null id becomes the text null.
        val swiftOnlineLogin = SwiftOnlineLoginImpl(
            swiftOnlineLoginStart,
            ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
            DatasetDatabaseAdapter(alneLioDatabase.datasetDao()),
            ProfileDataEncryptionService(),
            DefaultOnlineLoginRequestor(
                OkHttpAlneLioClient.INSTANCE,
                getDeviceId(context).toString()
            ),
            DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))
        )

        // Looks up eligible roles only in the local profile role table.
        val getRolesEligibleForCurrentOnlineLogin = GetRolesEligebleForCurrentOnlineLoginImpl(ProfileRoleDatabaseAdapter(alneLioDatabase.profileroleDao()))

        // Unlike the local role lookup, this one asks the server, through the shared OkHttp
        // client, for the roles that belong to an authentication ID.
        val getRoleFromAuthenticationID = GetRoleFromAuthenticationIDImpl(
            DefaultRolesFromAuthenticationIDRequestor(OkHttpAlneLioClient.INSTANCE)
        )

        return SwiftOnlineLoginViewModel.Factory(
            swiftOnlineLoginToken,
            getProfilesEligibleForCurrentOnlineLogin,
            swiftOnlineLogin,
            getRolesEligibleForCurrentOnlineLogin,
            getRoleFromAuthenticationID
        )
    }

    // The factory lambda reads the arguments. A missing login start makes getLoginStart return
    // null, and the elvis then throws. A missing token throws inside getSwiftOnlineLoginToken, so
    // the elvis on the token only fires when there are no arguments at all.
    private val viewModel by viewModels<SwiftOnlineLoginViewModel> {
        getViewModelFactory(
            requireContext(),
            arguments?.let { getSwiftOnlineLoginToken(it) }
                ?: throw IllegalStateException("Swift online login data must be passed"),
            arguments?.let { getLoginStart(it) }
                ?: throw IllegalStateException("Login start must be passed")
        )
    }
    // Scoped to the activity, so this fragment and its child PIN fragment see the same instance
    // and can exchange PIN events and verdicts.
    private val sharedProfilePinViewModel by activityViewModels<SharedProfilePinViewModel>()

    // Assigned in setUpChildViews. Any progress update that comes in before onViewCreated would
    // throw.
    private lateinit var progressBar: ProgressBar
    private var loginRequestSentBottomSheet: LoginRequestSentBottomSheet? = null
    // Bound to the main looper, so the delayed success step runs on the UI thread.
    private val loginRequestSentMessageHandler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement the result interface, otherwise attaching fails at once
        // with ClassCastException.
        swiftLoginResultListener = if (context is SwiftLoginResultListener) {
            context
        } else {
            throw ClassCastException("$context must implement SwiftLoginResultListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must provide the progress indicator id and the child fragment container id
        // that are used below.
        return inflater.inflate(R.layout.fragment_swift_online_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view)
        // All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are added again when a new view is created.
        setUpViewModelObservers()


    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDetach() {
        // The listener is cleared before detaching, so later callbacks such as a dialog cancel
        // reach no result listener once detached. The delayed success step, which dismisses the
        // sheet, is dropped; a recreated screen's restored sheet posts it again.
        swiftLoginResultListener = null
        loginRequestSentMessageHandler.removeCallbacks(postLoginRequestSentDisplayedRunnable)
        super.onDetach()
    }

    override fun onSwiftLoginProfileSelected(swiftLoginProfile: SwiftLoginProfile) {
        viewModel.onProfileForLoginSelected(swiftLoginProfile)
    }

    override fun onSelectSwiftLoginProfileCancelled() {
        // Cancelling the profile picker ends the whole flow as Cancelled. The safe call does
        // nothing once the fragment is detached.
        swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResult.Cancelled)
    }

    override fun onSwiftLoginRoleSelected(role: SwiftLoginRole) {
        viewModel.onRoleForLoginSelected(role)
    }

    override fun onSelectSwiftLoginRoleCancelled() {
        swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResult.Cancelled)
    }

    // Called by the sheet when it is displayed. After 600 ms the runnable dismisses the sheet and
    // reports Success.
    override fun onLoginRequestSentDisplayed() {
        loginRequestSentMessageHandler
            .postDelayed(
                postLoginRequestSentDisplayedRunnable,
                DELAY_AFTER_SUCCESS_MESSAGE_IN_MILLIS
            )
    }

    private fun setUpChildViews(view: View) {
        progressBar = view.findViewById(R.id.swift_online_login_progress_indicator)
    }

    private fun setUpViewModelObservers() {
        // Processing true shows the progress bar and false hides it.
        viewModel.processing.observe(viewLifecycleOwner) { isProcessing ->
            if (isProcessing) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        viewModel.userMessage.observe(viewLifecycleOwner, EventObserver { userMessage ->
            showToast(userMessage)
        })
        viewModel.navigationEvent.observe(viewLifecycleOwner, EventObserver { navigationEvent ->
            onNavigationEvent(navigationEvent)
        })
        viewModel.pinAttemptResult.observe(viewLifecycleOwner, EventObserver { pinAttemptResult ->
            onPinAttemptResult(pinAttemptResult)
        })
        viewModel.loginResult.observe(viewLifecycleOwner, EventObserver { loginResult ->
            onLoginResult(loginResult)
        })
        sharedProfilePinViewModel.pinEvent.observe(viewLifecycleOwner, EventObserver { pinEvent ->
            onPinEvent(pinEvent)
        })
    }

    private fun onNavigationEvent(navigationEvent: SwiftOnlineLoginNavigationEvent) {
        // Each navigation event opens one UI piece. EnterProfilePin swaps in the PIN fragment, and
        // the other two show a picker dialog with the lists carried by the event.
        when (navigationEvent) {
            is SwiftOnlineLoginNavigationEvent.EnterProfilePin ->
                openProfilePinScreen(navigationEvent.profileId, navigationEvent.profileName)
            is SwiftOnlineLoginNavigationEvent.SelectProfileForLogin -> showSelectLoginProfileView(
                navigationEvent.eligibleProfiles
            )
            is SwiftOnlineLoginNavigationEvent.SelectRoleForLogin -> showSelectRoleForLoginView(
                navigationEvent.eligebleRoles
            )
        }
    }

    // Every handled PIN event also empties the clipboard
    private fun onPinEvent(pinEvent: PinEvent) {
        // Submitted hands the PIN to the view model, whose verdict returns through
        // pinAttemptResult. Cancelled and ProfileDeletedOnTooManyFailedAttempts end the flow at
        // the activity, and the second passes the profile name along.
        when (pinEvent) {
            is PinEvent.Submitted -> viewModel.onProfilePinEntered(pinEvent.pin).also {
                setDataToClipBoard("")
            }
            PinEvent.Cancelled -> swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResult.Cancelled).also {
                setDataToClipBoard("")
            }
            PinEvent.Complete -> viewModel.onProfilePinOperationCompleted().also {
                setDataToClipBoard("")
            }
            is PinEvent.Error -> viewModel.onProfilePinOperationError(pinEvent.message).also {
                setDataToClipBoard("")
            }
            is PinEvent.ProfileDeletedOnTooManyFailedAttempts ->
                swiftLoginResultListener?.onSwiftLoginResult(
                    SwiftLoginResult.PinAttemptsLimitReached(pinEvent.profileName)
                ).also {
                    setDataToClipBoard("")
                }
        }
    }

    private fun onPinAttemptResult(pinAttemptResult: PinAttemptResult) {
        // Relays the view model's verdict to the shared PIN model, where the PIN fragment can
        // react. Any other result value is ignored.
        if (pinAttemptResult == PinAttemptResult.PinIsCorrect) {
            sharedProfilePinViewModel.notifyCorrectPinAttempt()
        } else if (pinAttemptResult == PinAttemptResult.PinIsIncorrect) {
            sharedProfilePinViewModel.notifyIncorrectPinAttempt()
        }
    }

    private fun onLoginResult(loginResult: SwiftOnlineLoginUiResult) {
        // Success does not report to the activity yet, it only shows the sheet. Failure reports
        // Failed at once, and any other value is ignored.
        if (loginResult == SwiftOnlineLoginUiResult.Success) {
            showLoginRequestSent()
        } else if (loginResult == SwiftOnlineLoginUiResult.Failure) {
            swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResult.Failed)
        }
    }

    fun setDataToClipBoard(data: String) {
        // Needs an attached activity. With none, the cast of null to ClipboardManager throws.
        val clipBoardManager =
            activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the primary clip with a plain-text clip labelled text, so passing an empty
        // string overwrites whatever was copied before.
        clipBoardManager.setPrimaryClip(
            ClipData.newPlainText("text", data)
        )
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        // GONE instead of INVISIBLE, so the hidden bar takes no layout space.
        progressBar.visibility = View.GONE
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    // Set in onAttach and cleared in onDetach. Every report goes through a safe call, so nothing
    // is delivered while detached.
    private var swiftLoginResultListener: SwiftLoginResultListener? = null

    private fun openProfilePinScreen(profileId: Long, profileName: String) {
        // replace keeps at most one fragment in the container, and the tag names the PIN fragment.
        // commit is asynchronous, so the PIN screen appears on a later frame.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.swift_online_login_fragment_container,
                ProfilePinFragment.newInstance(profileId, profileName),
                TAG_PROFILE_PIN_FRAGMENT
            )
            .setReorderingAllowed(true)
            .commit()
    }

    private fun showLoginRequestSent() {
        // A new sheet is built for each success, and it is shown on the child fragment manager
        // under its own tag.
        val bottomSheet = LoginRequestSentBottomSheet.newInstance()
        bottomSheet.setDisplayMessage("Login request sent successfully")
        bottomSheet.show(childFragmentManager, TAG_LOGIN_REQUEST_SENT_BOTTOM_SHEET)
        // Kept in the field so the delayed success step can dismiss it.
        loginRequestSentBottomSheet = bottomSheet
    }

    private fun showSelectLoginProfileView(eligibleProfiles: List<SwiftLoginProfile>) {
        // The list is handed to the dialog before show, and the dialog is added to the child
        // fragment manager.
        SelectSwiftLoginProfileDialogFragment
            .newInstance()
            .apply {
                setProfilesList(eligibleProfiles)
            }
            .show(childFragmentManager, TAG_SELECT_SWIFT_LOGIN_PROFILE_DIALOG_FRAGMENT)
    }

    private fun showSelectRoleForLoginView(eligebleRoles: List<SwiftLoginRole>) {
        SelectSwiftLoginRoleDialogFragment
            .newInstance()
            .apply {
                setRoleList(eligebleRoles)
            }
            .show(childFragmentManager, TAG_SELECT_SWIFT_LOGIN_PROFILE_DIALOG_FRAGMENT)
    }

    companion object {

        /**
         * Bundle keys shared by newInstance and the two getters. Renaming one side alone would
         * break argument lookup.
         */
        private const val ARG_SWIFT_ONLINE_LOGIN_TOKEN = "swift_online_login_token"
        private const val ARG_LOGIN_START = "swift_online_login_start"

        private const val TAG_PROFILE_PIN_FRAGMENT = "profilePinFragment"
        private const val TAG_SELECT_SWIFT_LOGIN_PROFILE_DIALOG_FRAGMENT =
            "selectSwiftLoginProfileDialogFragment"
        private const val TAG_LOGIN_REQUEST_SENT_BOTTOM_SHEET = "loginRequestSentBottomSheet"

        /**
         * The time between the sheet reporting it is displayed and the sheet being dismissed and
         * Success being reported.
         */
        private const val DELAY_AFTER_SUCCESS_MESSAGE_IN_MILLIS = 600L

        /**
         * The only place the arguments are written. Both the token and the login start are needed,
         * because the viewModel delegate throws if either is missing.
         */
        @JvmStatic
        fun newInstance(
            swiftOnlineLoginUiToken: SwiftLoginUiToken.SwiftOnlineLoginUiToken,
            loginStart: String
        ): SwiftOnlineLoginFragment {
            val fragment = SwiftOnlineLoginFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(ARG_SWIFT_ONLINE_LOGIN_TOKEN, swiftOnlineLoginUiToken)
                putString(ARG_LOGIN_START, loginStart)
            }
            return fragment
        }

        private fun getSwiftOnlineLoginToken(bundle: Bundle): SwiftLoginUiToken.SwiftOnlineLoginUiToken {
            // A missing token throws here with the same message used by the viewModel delegate.
            return bundle.getParcelable(ARG_SWIFT_ONLINE_LOGIN_TOKEN)
                ?: throw IllegalStateException("Swift online login data must be passed")
        }

        /**
         * Returns null when the key is missing, and the caller's elvis turns that into an
         * exception.
         */
        private fun getLoginStart(bundle: Bundle): String? {
            return bundle.getString(ARG_LOGIN_START)
        }

        @SuppressLint("HardwareIds")
        fun getDeviceId(context: Context): String? {
            // Reads the platform's ANDROID_ID setting for this device. The result is nullable, and
            // the caller converts it with toString.
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    // The delayed success step dismisses the sheet first, then reports Success. It is dropped on
    // detach, so it never reaches a detached fragment.
    private val postLoginRequestSentDisplayedRunnable: Runnable = Runnable {
        // If no sheet was stored, the dismiss is skipped but Success is still reported.
        loginRequestSentBottomSheet?.dismiss()
        swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResult.Success)
    }
}
