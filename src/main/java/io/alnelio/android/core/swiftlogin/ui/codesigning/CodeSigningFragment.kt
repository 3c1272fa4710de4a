/*
 * Runs a PIN-gated code-signing screen whose view model is built from a parcelable token passed
 * through the fragment arguments. When the view model asks for a PIN, a PIN screen is placed in a
 * child container. PIN events arrive through the activity-scoped SharedProfilePinViewModel and are
 * forwarded to this screen's view model, which reports attempt verdicts back the same way. On
 * success a bottom sheet is shown, and 600 ms after the sheet reports it is displayed, the sheet
 * is dismissed and Success goes to the host activity. Cancellation, failure and too many failed
 * attempts go to the host at once, so the host must implement CodeSigningResultListener.
 */
package io.alnelio.android.core.swiftlogin.ui.codesigning

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.SigningKeyPairDatabaseAdapter
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.PinEvent
import io.alnelio.android.core.common.ui.SharedProfilePinViewModel
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.cryptography.SignCodeWithPrivateKey
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.profilepin.ProfilePinFragment
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.swiftlogin.CodeSigningResultListener
import io.alnelio.android.core.swiftlogin.domain.codesigning.CodeSigningImpl
import io.alnelio.android.core.swiftlogin.domain.codesigning.GetProfileIdEligibleToSignCodeImpl
import io.alnelio.android.core.swiftlogin.domain.codesigning.adapter.DefaultSignedCommitObjectUploader
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken.CodeSigningUiToken
import io.alnelio.android.core.swiftlogin.ui.onlinelogin.LoginRequestSentBottomSheet
import io.alnelio.android.core.viewprofile.domain.ViewProfileImpl

/** A simple [Fragment] subclass. Use the [CodeSigningFragment.newInstance] factory method to create an instance of this fragment. */
class CodeSigningFragment : Fragment(), LoginRequestSentBottomSheet.LoginRequestSentBottomSheetListener {
    /**
     * Assigned in setUpChildViews during onViewCreated, before any observer is registered, so the
     * processing observer never reads it uninitialized.
     */
    private lateinit var progressBar: ProgressBar

    /**
     * Built lazily on first access, which is in setUpViewModelObservers. If arguments are null,
     * the ?.let chain yields null and error() throws. If the bundle lacks the token,
     * getCodeSigningToken throws instead, so the fragment must be created through newInstance.
     */
    private val viewModel by viewModels<CodeSigningViewModel> {
        arguments?.getCodeSigningToken()?.let { codeSigningUiToken ->
            getViewModelFactory(requireContext(), codeSigningUiToken)
        } ?: error("Code Signing data must be passed")
    }
    /**
     * Stays null until the first successful signing and then holds the most recently shown sheet,
     * so the delayed step can dismiss it.
     */
    private var loginRequestSentBottomSheet: LoginRequestSentBottomSheet? = null
    /**
     * Bound to the main looper so the delayed dismiss and the host callback both run on the UI
     * thread.
     */
    private val loginRequestSentMessageHandler = Handler(Looper.getMainLooper())
    /**
     * Runs DELAY_AFTER_SUCCESS_MESSAGE_IN_MILLIS after the success sheet reports it is displayed.
     * It is dropped when the fragment detaches, so no result reaches a detached host.
     */
    private val postLoginRequestSentDisplayedRunnable = Runnable {
        loginRequestSentBottomSheet?.dismiss()
        codeSigningResultListener?.onCodeSigningResult(CodeSigningResultListener.CodeSigningResult.Success)
    }
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private var codeSigningResultListener: CodeSigningResultListener? = null
    /**
     * Scoped to the host activity rather than this fragment, so any fragment in the same activity
     * that requests it gets this instance. PIN events are read from it, and attempt verdicts are
     * written back to it.
     */
    private val sharedProfilePinViewModel by activityViewModels<SharedProfilePinViewModel>()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The safe cast yields null for a host that lacks the interface, and the elvis turns that
        // into an immediate failure at attach time rather than a silent missing callback later.
        codeSigningResultListener =
            context as? CodeSigningResultListener
                ?: throw ClassCastException("$context must implement CodeSigningResultListener")
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(
            R.layout.fragment_code_signing,
            container,
            false,
        )

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the observers are set up so that progressBar is initialized before any
        // processing value is delivered.
        setUpChildViews(view)
        setUpViewModelObservers()
    }

    /**
     * Cleared before super.onDetach so later events cannot call back into a detached host. Every
     * call site uses ?. for this reason. The delayed runnable, which dismisses the sheet, is
     * dropped; a recreated screen's restored sheet posts it again.
     */
    override fun onDetach() {
        codeSigningResultListener = null
        loginRequestSentMessageHandler.removeCallbacks(postLoginRequestSentDisplayedRunnable)
        super.onDetach()
    }

    private fun setUpChildViews(view: View) {
        progressBar = view.findViewById(R.id.code_signing_progress_indicator)
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and is
     * added again with the next view.
     */
    private fun setUpViewModelObservers() {
        viewModel.processing.observe(viewLifecycleOwner) {
            if (it) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        viewModel.userMessage.observe(
            viewLifecycleOwner,
            EventObserver { message ->
                showToast(message)
            },
        )
        viewModel.navigationEvent.observe(
            viewLifecycleOwner,
            EventObserver { codeSigningNavigationEvent ->
                onNavigationEvent(codeSigningNavigationEvent)
            },
        )
        viewModel.pinAttemptResult.observe(
            viewLifecycleOwner,
            EventObserver { pinAttemptResult ->
                onPinAttemptResult(pinAttemptResult)
            },
        )
        sharedProfilePinViewModel.pinEvent.observe(
            viewLifecycleOwner,
            EventObserver { pinEvent ->
                onPinEvent(pinEvent)
            },
        )
        viewModel.loginResult.observe(
            viewLifecycleOwner,
            EventObserver { loginUiResult ->
                onSigningResult(loginUiResult)
            },
        )
    }

    private fun onNavigationEvent(navigationEvent: CodeSigningNavigationEvent) {
        when (navigationEvent) {
            is CodeSigningNavigationEvent.EnterProfilePin ->
                openProfilePinScreen(
                    navigationEvent.profileId,
                    navigationEvent.profileName,
                )
        }
    }

    /**
     * Relays the view model's verdict on a submitted PIN to the shared view model. Any other
     * PinAttemptResult value is ignored.
     */
    private fun onPinAttemptResult(pinAttemptResult: PinAttemptResult) {
        if (pinAttemptResult == PinAttemptResult.PinIsCorrect) {
            sharedProfilePinViewModel.notifyCorrectPinAttempt()
        } else if (pinAttemptResult == PinAttemptResult.PinIsIncorrect) {
            sharedProfilePinViewModel.notifyIncorrectPinAttempt()
        }
    }

    /**
     * A submitted PIN takes this round trip: it goes to the view model, the verdict comes back
     * through pinAttemptResult, and onPinAttemptResult forwards it to the shared view model.
     * Cancellation and profile deletion skip the view model and go straight to the host, doing
     * nothing if already detached.
     */
    private fun onPinEvent(event: PinEvent) {
        when (event) {
            is PinEvent.Submitted -> viewModel.onProfilePinEntered(event.pin)
            PinEvent.Cancelled ->
                codeSigningResultListener?.onCodeSigningResult(
                    CodeSigningResultListener.CodeSigningResult.Cancelled,
                )
            PinEvent.Complete -> viewModel.onProfilePinOperationCompleted()
            is PinEvent.Error -> viewModel.onProfilePinOperationError(event.message)
            is PinEvent.ProfileDeletedOnTooManyFailedAttempts ->
                codeSigningResultListener?.onCodeSigningResult(
                    CodeSigningResultListener.CodeSigningResult.PinAttemptsLimitReached(
                        event.profileName,
                    ),
                )
        }
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * replace swaps out any PIN screen already in the container, and the tag lets it be found
     * again by the child fragment manager. commit is asynchronous, so the child is not attached
     * when this returns.
     */
    private fun openProfilePinScreen(
        profileId: Long,
        profileName: String,
    ) {
        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.code_signig_fragment_container,
                ProfilePinFragment.newInstance(profileId, profileName),
                TAG_PROFILE_PIN_FRAGMENT,
            ).setReorderingAllowed(true)
            .commit()
    }

    /**
     * The message text is fixed here and does not depend on the signing result's content.
     */
    private fun showLoginRequestSent() {
        val bottomSheet =
            LoginRequestSentBottomSheet.newInstance().apply {
                setDisplayMessage("Commit Signed Successfully")
            }
        // Kept in the field so the delayed success step can dismiss it.
        loginRequestSentBottomSheet = bottomSheet
        bottomSheet.show(childFragmentManager, TAG_LOGIN_REQUEST_SENT_BOTTOM_SHEET)
    }

    /**
     * Only Failure reports to the host immediately. Success only shows the sheet, and the host
     * hears Success later through onLoginRequestSentDisplayed and the delayed runnable. Any other
     * value is ignored.
     */
    private fun onSigningResult(signingUiResult: CodeSigningUiResult) {
        if (signingUiResult == CodeSigningUiResult.Success) {
            showLoginRequestSent()
        } else if (signingUiResult == CodeSigningUiResult.Failure) {
            codeSigningResultListener?.onCodeSigningResult(
                CodeSigningResultListener.CodeSigningResult.Failed,
            )
        }
    }

    /**
     * Called by the sheet once it is displayed. If that happens at time t, the sheet is dismissed
     * and Success is reported at t + 600 ms, unless the fragment detaches first.
     */
    override fun onLoginRequestSentDisplayed() {
        loginRequestSentMessageHandler.postDelayed(
            postLoginRequestSentDisplayedRunnable,
            DELAY_AFTER_SUCCESS_MESSAGE_IN_MILLIS,
        )
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment using the provided
         * parameters.
         *
         * @return A new instance of fragment [CodeSigningFragment].
         */
        @JvmStatic
        fun newInstance(codeSigningUiToken: CodeSigningUiToken): CodeSigningFragment {
            // The token goes into the arguments bundle, not a field, so the lazy view model
            // factory can read it again after the fragment is recreated.
            return CodeSigningFragment().apply {
                arguments =
                    Bundle().apply {
                        putParcelable(ARG_CODE_SIGNING_TOKEN, codeSigningUiToken)
                    }
            }
        }

        /**
         * Every adapter shares the single database instance from getInstance, while the profile
         * and signing-key-pair adapters are created separately for ViewProfileImpl,
         * GetProfileIdEligibleToSignCodeImpl and CodeSigningImpl.
         */
        private fun getViewModelFactory(context: Context, codeSigningToken: CodeSigningUiToken): CodeSigningViewModel.Factory {
            val database = AlneLioDatabase.getInstance(context)
            return CodeSigningViewModel.Factory(
                codeSigningToken,
                ViewProfileImpl(
                    ProfileDatabaseAdapter(database.profileDao()),
                    ProfileKeyPairDatabaseAdapter(
                        database.profileKeyPairDao(),
                    ),
                ),
                GetProfileIdEligibleToSignCodeImpl(
                    SigningKeyPairDatabaseAdapter(database.signingKeyPairDao()),
                ),
                CodeSigningImpl(
                    ProfileDatabaseAdapter(database.profileDao()),
                    SigningKeyPairDatabaseAdapter(database.signingKeyPairDao()),
                    ProfileDataEncryptionService(),
                    SignCodeWithPrivateKey(),
                    DefaultSignedCommitObjectUploader(
                        OkHttpAlneLioClient.INSTANCE
                    ),
                    DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context)),
                ),
            )
        }

        /**
         * Throws rather than returning null, so callers never need to handle a missing token.
         */
        private fun Bundle.getCodeSigningToken(): CodeSigningUiToken =
            getParcelable(ARG_CODE_SIGNING_TOKEN) ?: error("Code Signingtoken data must be passed")

        private const val ARG_CODE_SIGNING_TOKEN = "code_signing_token"
        /**
         * Time between the sheet reporting it is displayed and its dismissal together with the
         * Success callback.
         */
        private const val DELAY_AFTER_SUCCESS_MESSAGE_IN_MILLIS = 600L
        /**
         * Tag given to the PIN screen when it is placed in the child container.
         */
        private const val TAG_PROFILE_PIN_FRAGMENT = "profilePinFragment"
        private const val TAG_LOGIN_REQUEST_SENT_BOTTOM_SHEET = "loginRequestSentBottomSheet"
    }
}
