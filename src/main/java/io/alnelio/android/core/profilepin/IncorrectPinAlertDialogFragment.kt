/*
 * Shows a dialog telling the user that a PIN entered for a named profile was wrong, and tells the
 * parent fragment when it closes. newInstance stores the profile name in the arguments bundle, and
 * onViewCreated reads it back to fill in the message and wire the OK button. onResume sizes the
 * window to 90% of the screen width and centres it. Both the OK button and a cancel call
 * onIncorrectPinAlertDismissed on the parent fragment, but only if that fragment implements the
 * listener.
 */
package io.alnelio.android.core.profilepin

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.alnelio.android.core.R

/**
 * Shows an alert indicating an incorrect Profile PIN input.
 *
 * Notifies the parent fragment through [IncorrectPinAlertDialogListener] when the alert is
 * dismissed.
 */
class IncorrectPinAlertDialogFragment : DialogFragment() {
    /**
     * The parent fragment implements this; if it doesn't, the dialog still closes but nobody is
     * notified.
     */
    interface IncorrectPinAlertDialogListener {
        fun onIncorrectPinAlertDismissed()
    }

    companion object {
        /**
         * Creates a new [IncorrectPinAlertDialogFragment] instance.
         *
         * @param profileName The name of the [io.alnelio.android.sdk.Profile] associated with the
         * current PIN authentication.
         */
        fun newInstance(
            profileName: String
        ): IncorrectPinAlertDialogFragment = IncorrectPinAlertDialogFragment().apply {
            // Using the arguments bundle lets the profile name survive the fragment being
            // recreated.
            arguments = Bundle().apply {
                putString(KEY_PROFILE_NAME, profileName)
            }
        }

        private fun Bundle.getProfileName(): String = getString(KEY_PROFILE_NAME)
            ?: throw IllegalStateException("Profile name must be passed")

        private const val KEY_PROFILE_NAME = "incorrect_pin_profile_name"
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment attaches the returned view to the dialog
        // itself.
        return inflater.inflate(R.layout.dialog_incorrect_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view)
    }

    override fun onStart() {
        super.onStart()
        // Makes the window transparent so that only the inflated layout draws.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onResume() {
        dialog?.window?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and later read the bounds from WindowMetrics; older versions use the
                // deprecated defaultDisplay size.
                val bounds = window.windowManager.currentWindowMetrics.bounds
                val width = bounds.width()
                // For example, a screen 1080 px wide gives a window 972 px wide, with its height
                // following the content.
                window.setLayout(
                    (width * 0.9).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            } else {
                val displaySize = Point()
                window.windowManager.defaultDisplay.getSize(displaySize)
                window.setLayout(
                    (displaySize.x * 0.9).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
            window.setGravity(Gravity.CENTER)
        }
        super.onResume()
    }

    override fun onCancel(dialog: DialogInterface) {
        (parentFragment as? IncorrectPinAlertDialogListener)?.run {
            onIncorrectPinAlertDismissed()
        }
        super.onCancel(dialog)
    }

    /**
     * Reading it before newInstance has set the arguments throws IllegalStateException.
     */
    private val profileName: String
        get() = arguments?.getProfileName()
            ?: throw IllegalStateException("Profile name must be passed")

    private fun setUpChildViews(
        view: View
    ) {
        view.findViewById<TextView>(R.id.incorrect_pin_text_view_message).text =
            formatAlertMessage(profileName)

        view.findViewById<Button>(R.id.incorrect_pin_button_ok).setOnClickListener {
            (parentFragment as? IncorrectPinAlertDialogListener)?.run {
                onIncorrectPinAlertDismissed()
            }
            dismiss()
        }
    }

    private fun formatAlertMessage(profileName: String): CharSequence {
        return SpannableString(
            getString(R.string.pid_message_incorrect_pin_dialog, profileName)
        ).apply {
            // Makes everything from index 30 to the end bold, so the formatted message must be at
            // least 30 characters long or setSpan throws.
            setSpan(
                StyleSpan(Typeface.BOLD),
                30,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

}
