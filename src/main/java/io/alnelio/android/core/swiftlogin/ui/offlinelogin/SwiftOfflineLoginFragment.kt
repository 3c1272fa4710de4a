/*
 * Runs the offline swift-login flow in one fragment. It builds its view model from a token kept in
 * its arguments, then reacts to the view model's LiveData events by showing child dialogs and
 * screens on the child fragment manager. A navigation event can show a profile picker or push a
 * PIN screen onto the child back stack. PIN events from the activity-scoped shared view model go
 * to the view model, and its PIN attempt results go back to the shared view model. A successful
 * login pops the PIN screen and shows a login code dialog. Success, cancellation, failure or a
 * reached PIN limit is reported to the host, which must implement SwiftLoginResultListener.
 */
package io.alnelio.android.core.swiftlogin.ui.offlinelogin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import io.alnelio.android.core.R
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.PinEvent
import io.alnelio.android.core.common.ui.SharedProfilePinViewModel
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.cryptography.BouncyCastleECIES
import io.alnelio.android.core.cryptography.Secp256k1ECKeyPairGenerator
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.profilepin.ProfilePinFragment
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.swiftlogin.SwiftLoginResultListener
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.GetProfilesEligibleForCurrentOfflineLoginImpl
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.SwiftOfflineLoginImpl
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.adapter.DefaultHybridLoginRequestor
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.GetRolesEligebleForCurrentOnlineLoginImpl
import io.alnelio.android.core.swiftlogin.ui.common.SelectSwiftLoginProfileDialogFragment
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginProfile
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken.SwiftOfflineLoginUiToken

/**
 * Implements the listener interfaces of the two child dialogs it shows, so their outcomes come
 * back through the overrides below.
 */
internal class SwiftOfflineLoginFragment : Fragment(),
    OfflineLoginCodeDialogFragment.OfflineLoginCodeDialogListener,
    SelectSwiftLoginProfileDialogFragment.SelectSwiftLoginProfileListener {

    companion object {

        /**
         * The same key writes the token in newInstance and reads it in getSwiftOfflineLoginToken,
         * so both must keep using this constant.
         */
        private const val ARG_SWIFT_OFFLINE_LOGIN_TOKEN = "swift_offline_login_token"

        /**
         * Name of the back stack entry created when the PIN screen is pushed;
         * closeProfilePinScreen pops back to this name.
         */
        private const val BACK_STACK_STATE_BEFORE_PROFILE_PIN = "before_profile_pin"

        private const val TAG_PROFILE_PIN_FRAGMENT = "profilePinFragment"

        private const val TAG_OFFLINE_LOGIN_CODE_DIALOG_FRAGMENT = "offlineLoginCodeDialogFragment"

        private const val TAG_SELECT_SWIFT_LOGIN_PROFILE_DIALOG_FRAGMENT = "selectSwiftLoginProfileDialogFragment"

        /**
         * Creates a new instance of [SwiftOfflineLoginFragment].
         *
         * @param swiftOfflineLoginToken The token that contains the data required for performing offline login.
         *
         * @return The created instance of [SwiftOfflineLoginFragment].
         */
        @JvmStatic
        fun newInstance(swiftOfflineLoginToken: SwiftOfflineLoginUiToken): SwiftOfflineLoginFragment =
            SwiftOfflineLoginFragment().apply {
                // The token is kept in the arguments Bundle, which the fragment manager restores
                // when the fragment is recreated, so the view model factory can read it again.
                arguments = Bundle().apply {
                    putParcelable(ARG_SWIFT_OFFLINE_LOGIN_TOKEN, swiftOfflineLoginToken)
                }
            }

        /**
         * Builds every dependency of the offline login view model from one AlneLioDatabase obtained
         * for the given context.
         */
        private fun getViewModelFactory(
            context: android.content.Context,
            swiftOfflineLoginToken: SwiftOfflineLoginUiToken
        ): SwiftOfflineLoginViewModel.Factory {

            val alneLioDatabase = AlneLioDatabase.getInstance(context)

            // Each use case gets its own adapter objects, but they wrap DAOs from the same
            // database instance.
            val getProfilesEligibleForOfflineLogin = GetProfilesEligibleForCurrentOfflineLoginImpl(
                ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                ProfileKeyPairDatabaseAdapter(alneLioDatabase.profileKeyPairDao())
            )

            // The login use case combines the database adapters with encryption, key pair
            // generation, a network requestor and a key provider built from the context.
            val loginUseCase = SwiftOfflineLoginImpl(
                ProfileDatabaseAdapter(alneLioDatabase.profileDao()),
                ProfileKeyPairDatabaseAdapter(alneLioDatabase.profileKeyPairDao()),
                ProfileDataEncryptionService(),
                BouncyCastleECIES(),
                DatasetDatabaseAdapter(alneLioDatabase.datasetDao()),
                DefaultHybridLoginRequestor(OkHttpAlneLioClient.INSTANCE),
                DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context)),
                Secp256k1ECKeyPairGenerator()
            )

            // Role lookup for offline login reuses the online-login implementation, backed by the
            // profile role DAO.
            val getRolesEligibleForOfflineLogin =  GetRolesEligebleForCurrentOnlineLoginImpl(
                ProfileRoleDatabaseAdapter(alneLioDatabase.profileroleDao())
            )

            return SwiftOfflineLoginViewModel.Factory(
                swiftOfflineLoginToken,
                getProfilesEligibleForOfflineLogin,
                loginUseCase,
                getRolesEligibleForOfflineLogin
            )
        }

        /**
         * Throws IllegalStateException through error() when the bundle has no token under the key.
         */
        private fun getSwiftOfflineLoginToken(bundle: Bundle): SwiftOfflineLoginUiToken = bundle
            .getParcelable(ARG_SWIFT_OFFLINE_LOGIN_TOKEN)
            ?: error("Swift offline login data must be passed")
    }

    private var swiftLoginResultListener: SwiftLoginResultListener? = null

    /**
     * The factory lambda runs only when the view model is first requested, which happens in
     * setUpViewModelObservers after attach, so requireContext succeeds there. Missing arguments
     * raise the same IllegalStateException as a missing token.
     */
    private val viewModel: SwiftOfflineLoginViewModel by viewModels {
        getViewModelFactory(
            requireContext(),
            arguments?.let { getSwiftOfflineLoginToken(it) }
                ?: error("Swift offline login data must be passed")
        )
    }

    /**
     * Scoped to the activity, so every fragment in the same activity that asks for it gets this
     * instance. PIN events arrive through it, and PIN attempt results are sent back through it.
     */
    private val sharedProfilePinViewModel: SharedProfilePinViewModel by activityViewModels()

    /**
     * Assigned in setUpChildViews; reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressBar: ProgressBar

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails right at attach, before any login work
        // can start.
        if (context is SwiftLoginResultListener) {
            swiftLoginResultListener = context
        } else {
            throw ClassCastException("$context must implement SwiftLoginResultListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_swift_offline_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound before observers are registered because the processing observer writes
        // to progressBar.
        setUpChildViews(view)
        setUpViewModelObservers()
    }

    override fun onDetach() {
        // Cleared so that results arriving after detach fall through the safe calls and are
        // dropped.
        swiftLoginResultListener = null
        super.onDetach()
    }

    //region OfflineLoginCodeDialogListener implementation
    /**
     * Called by [OfflineLoginCodeDialogFragment] when the login code has been read.
     */
    override fun onLoginCodeRead() {
        // Reading the login code is the last step of the flow, so it is reported as Success.
        swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResultListener.SwiftLoginResult.Success)
    }
    //endregion

    //region SelectSwiftLoginProfileListener implementation
    override fun onSwiftLoginProfileSelected(swiftLoginProfile: SwiftLoginProfile) {
        // The choice goes to the view model; any next step comes back as one of its events.
        viewModel.onProfileForLoginSelected(swiftLoginProfile)
    }

    override fun onSelectSwiftLoginProfileCancelled() {
        // Dismissing the profile picker ends the whole flow as Cancelled.
        swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResultListener.SwiftLoginResult.Cancelled)
    }
    //endregion

    private fun setUpChildViews(view: View) {
        progressBar = view.findViewById(R.id.swift_offline_login_progress_indicator)
    }

    private fun setUpViewModelObservers() {
        // All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again on the next onViewCreated.
        viewModel.processing.observe(viewLifecycleOwner) { processing ->
            if (processing) {
                showProgress()
            } else {
                hideProgress()
            }
        }

        viewModel.userMessage.observe(
            viewLifecycleOwner,
            EventObserver { message ->
                showToast(message)
            }
        )

        viewModel.navigationEvent.observe(
            viewLifecycleOwner,
            EventObserver { navigationEvent ->
                onNavigationEvent(navigationEvent)
            }
        )

        viewModel.pinAttemptResult.observe(
            viewLifecycleOwner,
            EventObserver { pinAttemptResult ->
                onPinAttemptResult(pinAttemptResult)
            }
        )

        viewModel.loginResult.observe(
            viewLifecycleOwner,
            EventObserver { loginResult ->
                onLoginResult(loginResult)
            }
        )

        // This is the only observer on the shared view model; its PIN events are routed through
        // onPinEvent.
        sharedProfilePinViewModel.pinEvent.observe(
            viewLifecycleOwner,
            EventObserver { pinEvent ->
                onPinEvent(pinEvent)
            }
        )
    }

    private fun onNavigationEvent(event: SwiftOfflineLoginNavigationEvent) {
        when (event) {
            is SwiftOfflineLoginNavigationEvent.SelectProfileForLogin -> {
                showSelectLoginProfileView(event.eligibleProfiles)
            }

            is SwiftOfflineLoginNavigationEvent.EnterProfilePin -> {
                openProfilePinScreen(event.profileId, event.profileName)
            }
        }
    }

    private fun onPinAttemptResult(result: PinAttemptResult) {
        // Only the correct and incorrect results are relayed; any other PinAttemptResult value is
        // ignored.
        if (result == PinAttemptResult.PinIsCorrect) {
            sharedProfilePinViewModel.notifyCorrectPinAttempt()
        } else if (result == PinAttemptResult.PinIsIncorrect) {
            sharedProfilePinViewModel.notifyIncorrectPinAttempt()
        }
    }

    private fun onLoginResult(result: SwiftOfflineLoginUiResult) {
        // The PIN screen is popped before the code dialog is shown. Both use childFragmentManager,
        // and popBackStackImmediate runs at once, so the dialog is not added while the PIN screen
        // is still on top. Result values other than Success and Failure do nothing.
        if (result is SwiftOfflineLoginUiResult.Success) {
            closeProfilePinScreen()
            showLoginCode(result.loginCode)
        } else if (result == SwiftOfflineLoginUiResult.Failure) {
            swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResultListener.SwiftLoginResult.Failed)
        }
    }

    private fun onPinEvent(event: PinEvent) {
        // A submitted PIN goes to the view model for checking, and its verdict comes back through
        // pinAttemptResult. Cancellation and profile deletion after too many failed attempts end
        // the flow at once.
        if (event is PinEvent.Submitted) {
            viewModel.onProfilePinEntered(event.pin)
        } else if (event == PinEvent.Cancelled) {
            swiftLoginResultListener?.onSwiftLoginResult(SwiftLoginResultListener.SwiftLoginResult.Cancelled)
        } else if (event == PinEvent.Complete) {
            viewModel.onProfilePinOperationCompleted()
        } else if (event is PinEvent.Error) {
            viewModel.onProfilePinOperationError(event.message)
        } else if (event is PinEvent.ProfileDeletedOnTooManyFailedAttempts) {
            swiftLoginResultListener?.onSwiftLoginResult(
                SwiftLoginResultListener.SwiftLoginResult.PinAttemptsLimitReached(event.profileName)
            )
        }
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    private fun showToast(text: String) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }

    private fun openProfilePinScreen(profileId: Long, profileName: String) {
        // The PIN screen replaces the container content under a named back stack entry, so
        // closeProfilePinScreen can remove it by that name.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.swift_offline_login_fragment_container,
                ProfilePinFragment.newInstance(profileId, profileName),
                TAG_PROFILE_PIN_FRAGMENT
            )
            .setReorderingAllowed(true)
            .addToBackStack(BACK_STACK_STATE_BEFORE_PROFILE_PIN)
            .commit()
    }

    private fun closeProfilePinScreen() {
        // POP_BACK_STACK_INCLUSIVE also removes the named entry itself, which takes away the PIN
        // screen. If no entry with that name exists, nothing is popped.
        childFragmentManager.popBackStackImmediate(
            BACK_STACK_STATE_BEFORE_PROFILE_PIN,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    private fun showLoginCode(loginCode: String) {
        // The code is passed to the dialog's factory. Reading it is reported back through
        // onLoginCodeRead.
        OfflineLoginCodeDialogFragment.newInstance(loginCode)
            .show(childFragmentManager, TAG_OFFLINE_LOGIN_CODE_DIALOG_FRAGMENT)
    }

    private fun showSelectLoginProfileView(profiles: List<SwiftLoginProfile>) {
        // The profile list is set on the dialog instance through setProfilesList, not through its
        // arguments.
        SelectSwiftLoginProfileDialogFragment.newInstance()
            .apply {
                setProfilesList(profiles)
            }
            .show(childFragmentManager, TAG_SELECT_SWIFT_LOGIN_PROFILE_DIALOG_FRAGMENT)
    }
}
