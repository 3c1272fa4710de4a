/*
 * Shows a dialog telling the user which profile was removed, with the profile name in bold, taken
 * from the fragment arguments that newInstance sets. The host activity is captured as a listener
 * in onAttach and released in onDetach. Both the OK button and cancelling report the dismissal to
 * that listener, so the host learns of it either way. onStart gives the window a transparent
 * background and sets its width to 90% of the screen.
 */
package io.alnelio.android.core.common.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.alnelio.android.core.R

/**
 * Tells the user that the profile was deleted after the third incorrect PIN in a row. The host
 * activity must implement ProfileDeletedAfterBruteForceAlertListener.
 */
class ProfileDeletedAfterBruteForceAlert : DialogFragment() {

    /**
     * Holds the host only between onAttach and onDetach, so a late click or cancel after detaching
     * calls nothing.
     */
    private var listener: ProfileDeletedAfterBruteForceAlertListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails as soon as the fragment is attached to a host that does not implement the
        // listener, not later when a button is pressed.
        if (context !is ProfileDeletedAfterBruteForceAlertListener) {
            throw ClassCastException("$context must implement ProfileDeletedAfterBruteForceAlertListener")
        }

        listener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_profile_deleted_after_brute_force, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The name only arrives through the arguments bundle, so creating the fragment without
        // newInstance fails here with the given message.
        val profileName = checkNotNull(arguments?.getString(KEY_PROFILE_NAME)) {
            "Profile name must be passed"
        }
        // The bold span runs from character 13 up to 13 plus the name's length, so a
        // five-character name bolds characters 13 to 17.
        view.findViewById<TextView>(R.id.profile_deleted_after_brute_force_text_view_message).text =
            SpannableString(getString(R.string.pid_message_profile_deleted_after_brute_force, profileName)).apply {
                // The profile name follows the same 13-character prefix as the profile removed dialog
                setSpan(StyleSpan(Typeface.BOLD), 13, 13 + profileName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        // Tells the listener before dismissing; dismissing through the button does not go through
        // onCancel, so the listener is called once.
        view.findViewById<Button>(R.id.profile_deleted_after_brute_force_button_ok).setOnClickListener {
            listener?.onProfileDeletedAfterBruteForceAlertDismissed()
            dismiss()
        }
    }

    /**
     * Clears the reference before the superclass detaches, so the fragment does not keep the
     * activity after it is gone.
     */
    override fun onDetach() {
        listener = null

        super.onDetach()
    }

    override fun onStart() {
        super.onStart()

        // The layout draws its own card, at 90% of the screen width
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // For example, a 1080-pixel-wide screen gives a 972-pixel dialog, whose height follows
            // its content.
            setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Covers dismissal by the back key or a touch outside, which never reach the OK button's
     * handler.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onProfileDeletedAfterBruteForceAlertDismissed()

        super.onCancel(dialog)
    }

    interface ProfileDeletedAfterBruteForceAlertListener {
        fun onProfileDeletedAfterBruteForceAlertDismissed()
    }

    companion object {
        private const val KEY_PROFILE_NAME = "profile_deleted_after_brute_force_profile_name"

        /**
         * Storing the name in the arguments bundle lets the system recreate the fragment with it,
         * for example after a configuration change.
         */
        fun newInstance(profileName: String) =
            ProfileDeletedAfterBruteForceAlert().apply {
                arguments = Bundle().apply {
                    putString(KEY_PROFILE_NAME, profileName)
                }
            }
    }
}
