package io.alnelio.android.core.profilepin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels

import io.alnelio.android.core.R
import io.alnelio.android.core.common.domain.DeleteProfileImpl
import io.alnelio.android.core.common.domain.adapter.DefaultBruteForceProtection
import io.alnelio.android.core.common.domain.adapter.FailedPinAttemptsDatastore
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.ui.PinAttemptResult
import io.alnelio.android.core.common.ui.SharedProfilePinViewModel
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.storage.datastore.DataStoreModule
import io.alnelio.android.core.storage.db.AlneLioDatabase

/**
 * The `Fragment` in which the user enters a `Profile` PIN.
 */
class ProfilePinFragment : Fragment(),
    View.OnClickListener,
    IncorrectPinAlertDialogFragment.IncorrectPinAlertDialogListener {

    companion object {

        /** Key for the profile ID argument in the arguments `Bundle`. */
        private const val KEY_ARG_PROFILE_ID = "profile_id"

        /** Key for the profile name argument in the arguments `Bundle`. */
        private const val KEY_ARG_PROFILE_NAME = "profile_name"

        /** The tag for the [IncorrectPinAlertDialogFragment]. */
        private const val TAG_INCORRECT_PIN_ALERT_DIALOG_FRAGMENT =
            "incorrectPinAlertDialogFragment"

        /**
         * Creates a [ProfilePinFragment].
         *
         * @param profileId The profile ID.
         * @param profileName The profile name.
         * @return A `ProfilePinFragment` instance.
         */
        fun newInstance(profileId: Long, profileName: String): ProfilePinFragment =
            ProfilePinFragment().apply {
                // Arguments are kept when the fragment is recreated. Fields set directly on the
                // instance would not survive, and the ViewModel factory reads its values only from
                // here.
                arguments = Bundle().apply {
                    putLong(KEY_ARG_PROFILE_ID, profileId)
                    putString(KEY_ARG_PROFILE_NAME, profileName)
                }
            }

        /**
         * Gets the profile ID from a `Bundle`.
         *
         * @param bundle The `Bundle` instance.
         * @return The profile identifier.
         */
        private fun getProfileId(bundle: Bundle): Long =
            bundle.getLong(KEY_ARG_PROFILE_ID)

        /**
         * Gets the profile name from a `Bundle`.
         *
         * @param bundle The `Bundle` instance.
         * @return The profile name.
         */
        private fun getProfileName(bundle: Bundle): String =
            bundle.getString(KEY_ARG_PROFILE_NAME) ?: error("Profile name must be passed")

        /**
         * Get a [ProfilePinViewModel.Factory].
         *
         * @param context A `Context` instance.
         * @param profileId The profile ID.
         * @param profileName The profile name.
         * @return A [ProfilePinViewModel.Factory].
         */
        private fun getViewModelFactory(
            context: Context,
            profileId: Long,
            profileName: String
        ): ProfilePinViewModel.Factory {
            // This runs once per ViewModel, not once per view, because the ViewModel outlives
            // configuration changes. The failed-attempt count lives in a DataStore rather than in
            // this object's memory.
            val database = AlneLioDatabase.getInstance(context)
            val failedPinAttemptsDatastore =
                FailedPinAttemptsDatastore(DataStoreModule.failedPinAttemptsDataStore(context))
            // DeleteProfileImpl is given the profile, organization detail and profile role
            // adapters, so removing a profile touches all three tables.
            return ProfilePinViewModel.Factory(
                profileId, profileName,
                DefaultBruteForceProtection(failedPinAttemptsDatastore),
                DeleteProfileImpl(
                    ProfileDatabaseAdapter(database.profileDao()),
                    OrganizationDetailDatabaseAdapter(database.organizationDetailDao()),
                    ProfileRoleDatabaseAdapter(database.profileroleDao())
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_profile_pin, container, false)
    }

    /**
     * The order matters. Touching viewModel in setUpToolbar creates it through the factory, so
     * arguments must be present by then. The lateinit views are bound before any observer is
     * registered, so no callback can reach an unassigned view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpToolbar(view)
        setUpChildViews(view)
        setUpViewModelObservers()
        // The callback is tied to the view lifecycle, so it is removed when the view is destroyed.
        // While it is enabled, Back does not pop the fragment. It cancels through the shared view
        // model instead, just as the toolbar does.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    // Cancel pin operation.
                    sharedProfilePinViewModel.cancelPin()
                }
            }
        )
        // Each time the view is created, the primary clip is replaced with a plain-text clip
        // holding "". Whatever was copied before is no longer on the clipboard while the PIN is
        // entered.
        setDataToClipBoard("")
    }

    override fun onClick(v: View?) {
        // Any other view wired to this listener, or a null view, throws. A new button needs its
        // own branch here.
        when (v?.id) {
            R.id.profile_pin_button_number_pad_0 -> {
                // Append via a digit "0" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_0))
            }
            R.id.profile_pin_button_number_pad_1 -> {
                // Append via a digit "1" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_1))
            }
            R.id.profile_pin_button_number_pad_2 -> {
                // Append via a digit "2" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_2))
            }
            R.id.profile_pin_button_number_pad_3 -> {
                // Append via a digit "3" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_3))
            }
            R.id.profile_pin_button_number_pad_4 -> {
                // Append via a digit "4" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_4))
            }
            R.id.profile_pin_button_number_pad_5 -> {
                // Append via a digit "5" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_5))
            }
            R.id.profile_pin_button_number_pad_6 -> {
                // Append via a digit "6" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_6))
            }
            R.id.profile_pin_button_number_pad_7 -> {
                // Append via a digit "7" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_7))
            }
            R.id.profile_pin_button_number_pad_8 -> {
                // Append via a digit "8" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_8))
            }
            R.id.profile_pin_button_number_pad_9 -> {
                // Append via a digit "9" in the number pad.
                enterPinDigit(getString(R.string.pid_label_number_pad_button_9))
            }
            R.id.profile_pin_button_number_pad_backspace -> {
                // Delete the last entered digit via the number pad.
                deletePinDigit()
            }
            R.id.profile_pin_button_number_pad_authenticate -> {
                // Authenticate button pressed.
                onAuthenticateButtonPressed()
            }
            else -> error("Invalid input")
        }
    }

    /**
     * The entered PIN is kept until the alert closes, then cleared so a new PIN can be entered.
     */
    override fun onIncorrectPinAlertDismissed() {
        // Clear the currently entered PIN and allow the user to re-enter the PIN.
        clearPin()
    }

    /**
     * The view model shared by this `Fragment`'s host `Activity`.
     */
    private val sharedProfilePinViewModel: SharedProfilePinViewModel by activityViewModels()

    /**
     * The [ProfilePinViewModel] instance.
     */
    private val viewModel: ProfilePinViewModel by viewModels {
        // This factory runs only on the first access of viewModel, and that access is in
        // setUpToolbar. Bundle.getLong returns 0 for a missing key, so a fragment built without
        // newInstance still gets a profile ID. Only the missing name stops it here.
        getViewModelFactory(
            requireContext(),
            arguments?.let { getProfileId(it) } ?: error("Profile id must be passed"),
            arguments?.let { getProfileName(it) } ?: error("Profile name must be passed")
        )
    }

    /** The PIN entry view. */
    private lateinit var pinEntryView: PinEntryView

    /** The progress bar that will be visible when the view model is currently processing. */
    private lateinit var progressBar: ProgressBar

    /**
     * Set up the toolbar.
     *
     * @param view The contained view.
     */
    private fun setUpToolbar(view: View) {
        // Tool bar profile name and navigation.
        val toolbarProfileName: TextView = view.findViewById(R.id.profile_pin_text_view_profile_name)
        toolbarProfileName.text = viewModel.profileName
        val toolBar: Toolbar = view.findViewById(R.id.profile_pin_toolbar)
        // The navigation icon follows the same cancel path as the system Back button.
        toolBar.setNavigationOnClickListener {
            // Cancel pin operation.
            sharedProfilePinViewModel.cancelPin()
        }
    }

    /**
     * Set up child views in the containing `Fragment`.
     *
     * @param view The contained view.
     */
    private fun setUpChildViews(view: View) {
        // PIN entry view.
        pinEntryView = view.findViewById(R.id.profile_pin_pin_entry_view)

        // Progress bar.
        progressBar = view.findViewById(R.id.profile_pin_progress_indicator)

        // Set up listeners for all number pad buttons.
        // Number buttons "0" to "9".
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_0).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_1).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_2).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_3).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_4).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_5).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_6).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_7).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_8).setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_pin_button_number_pad_9).setOnClickListener(this)

        // Backspace button.
        view.findViewById<ImageButton>(R.id.profile_pin_button_number_pad_backspace).setOnClickListener(this)

        // Authenticate button.
        view.findViewById<ImageButton>(R.id.profile_pin_button_number_pad_authenticate).setOnClickListener(this)
    }

    /**
     * Set copied data to clip board.
     */
    fun setDataToClipBoard(data: String) {
        // The cast throws if the fragment has no activity. Here it runs from onViewCreated, while
        // the fragment is attached.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", data)
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Set up observers for the shared view model and this `Fragment`'s [viewModel].
     */
    private fun setUpViewModelObservers() {
        // Observers for the shared view model.
        // Pin attempt result.
        sharedProfilePinViewModel.pinAttemptResult.observe(
            viewLifecycleOwner,
            EventObserver { result ->
                onPinAttemptResult(result)
            }
        )

        // Observer for the ProfilePinViewModel.processing.
        viewModel.processing.observe(viewLifecycleOwner) {
            // The processing flag is kept as live state, not wrapped in EventObserver, so a
            // recreated view shows the current progress state again.
            onProcessing(it)
        }

        // Observers for this view model.
        // Incorrect pin message.
        viewModel.incorrectPinMessage.observe(
            viewLifecycleOwner,
            EventObserver {
                showIncorrectPinMessage()
            }
        )

        // Profile PIN result.
        viewModel.profilePinResult.observe(
            viewLifecycleOwner,
            EventObserver { result ->
                onProfilePinResult(result)
            }
        )

        // Submit pin event.
        viewModel.submitPinEvent.observe(
            viewLifecycleOwner,
            EventObserver { result ->
                sharedProfilePinViewModel.submitPin(result)
            }
        )

        // User message.
        viewModel.userMessage.observe(
            viewLifecycleOwner,
            EventObserver { message ->
                showMessage(message)
            }
        )
    }

    /**
     * When the user types on the number pad, send the input to the [PinEntryView].
     *
     * @param digit The entered digit.
     */
    private fun enterPinDigit(digit: String) {
        // Only the first character of the button label is used. An empty label string would throw.
        pinEntryView.enterPinDigit(digit[0])
    }

    /**
     * When the user deletes on the number pad, send the delete key to the [PinEntryView].
     */
    private fun deletePinDigit() {
        pinEntryView.deletePinDigit()
    }

    /**
     * When the authenticate button is pressed.
     */
    private fun onAuthenticateButtonPressed() {
        // The PIN is passed as entered, even if it is empty. Any length check happens in the view
        // model.
        viewModel.validatePin(pinEntryView.pin)
    }

    /**
     * Record the attempt's result to track failed pin attempts.
     *
     * @param result The pin attempt result.
     */
    private fun onPinAttemptResult(result: PinAttemptResult) {
        // Only correct and incorrect results change the attempt record. Every other
        // PinAttemptResult is ignored.
        if (result == PinAttemptResult.PinIsCorrect) {
            viewModel.recordCorrectPinAttempt()
        } else if (result == PinAttemptResult.PinIsIncorrect) {
            viewModel.recordIncorrectPinAttempt()
        }
    }

    /**
     * Notify [SharedProfilePinViewModel] of result.
     *
     * @param result The profile PIN result.
     */
    private fun onProfilePinResult(result: ProfilePinResult) {
        // Results other than these three are ignored. The deleted-profile notice passes the name
        // held by the view model, because the profile itself is already gone.
        if (result == ProfilePinResult.Complete) {
            sharedProfilePinViewModel.notifyPinOperationCompleted()
        } else if (result is ProfilePinResult.Error) {
            sharedProfilePinViewModel.notifyPinOperationError(result.message)
        } else if (result == ProfilePinResult.ProfileDeletedOnTooManyFailedAttempts) {
            // The name is read from the view model, not from the toolbar text.
            sharedProfilePinViewModel.notifyProfileDeletedOnTooManyFailedAttempts(viewModel.profileName)
        }
    }

    /**
     * Show or hide the progress bar.
     *
     * @param isProcessing
     * - `true`: show progress bar.
     * - `false`: hide progress bar.
     */
    private fun onProcessing(isProcessing: Boolean) {
        if (isProcessing) {
            progressBar.visibility = View.VISIBLE
        } else {
            // GONE also frees the bar's space in the layout; INVISIBLE would keep it.
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Show the [IncorrectPinAlertDialogFragment].
     */
    private fun showIncorrectPinMessage() {
        // A new dialog is shown for each incorrect-PIN event. It is placed in
        // childFragmentManager, so it belongs to this fragment.
        IncorrectPinAlertDialogFragment.newInstance(viewModel.profileName).apply {
            show(this@ProfilePinFragment.childFragmentManager, TAG_INCORRECT_PIN_ALERT_DIALOG_FRAGMENT)
        }
    }

    /**
     * To be called to clear the PIN entry view.
     */
    private fun clearPin() {
        pinEntryView.clear()
    }

    /**
     * Show a short toast with the given message.
     */
    private fun showMessage(message: String) {
        // Using the application context means the toast keeps no reference to the activity.
        Toast.makeText(requireContext().applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
