/*
 * Shows a dialog saying a named profile was removed, with the name in bold, sized to 90% of the
 * screen width and centred. The host activity must implement ProfileRemovedDialogListener, and
 * onAttach throws if it does not. The listener is told both when OK is pressed and when the dialog
 * is cancelled. Create it through newInstance, because setUpChildViews throws when the name
 * argument is missing.
 */
package io.alnelio.android.core.viewprofile.ui

import android.content.Context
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

class ProfileRemovedDialogFragment : DialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach; every call uses ?. so a callback after detach is
     * silently skipped.
     */
    private var listener: ProfileRemovedDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The check is on the attaching context, so the activity must implement the listener, not
        // a parent fragment.
        if (context !is ProfileRemovedDialogListener) {
            throw ClassCastException("$context must implement ProfileRemovedDialogListener")
        }

        listener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_profile_removed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view)
    }

    override fun onDetach() {
        listener = null

        super.onDetach()
    }

    override fun onStart() {
        super.onStart()

        // A transparent window background lets the inflated layout's own background define the
        // dialog's visible shape.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onResume() {
        dialog?.window?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ reads bounds from currentWindowMetrics, older versions use
                // defaultDisplay; e.g. a 1080 px wide screen gives a 972 px wide dialog.
                val bounds = window.windowManager.currentWindowMetrics.bounds
                window.setLayout((bounds.width() * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            } else {
                val size = Point()
                window.windowManager.defaultDisplay.getSize(size)
                window.setLayout((size.x * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
            window.setGravity(Gravity.CENTER)
        }

        super.onResume()
    }

    /**
     * Covers back press and outside touch; dismiss() from the OK button does not trigger onCancel,
     * so each path notifies the listener once.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onProfileRemovedDialogDismissed()

        super.onCancel(dialog)
    }

    private fun setUpChildViews(rootView: View) {
        // getProfileName already throws when the key is absent; the elvis handles arguments being
        // null altogether.
        val profileName = arguments?.getProfileName()
            ?: throw IllegalStateException("Profile name must be passed")

        rootView.findViewById<TextView>(R.id.profile_removed_text_view_message).apply {
            text = formatAlertMessage(profileName)
        }

        rootView.findViewById<Button>(R.id.profile_removed_button_ok).apply {
            setOnClickListener {
                listener?.onProfileRemovedDialogDismissed()
                dismiss()
            }
        }
    }

    private fun formatAlertMessage(profileName: String): CharSequence {
        val content = getString(
            R.string.pid_message_profile_removed_dialog,
            profileName
        )

        return SpannableString(content).apply {
            // The profile name follows a fixed-length prefix in the message
            val start = 13
            // The span end is exclusive, so a 4-character name is bolded over exactly 4 characters
            // from start.
            val end = start + profileName.length

            setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    interface ProfileRemovedDialogListener {
        fun onProfileRemovedDialogDismissed()
    }

    companion object {
        private const val KEY_PROFILE_NAME = "profile_removed_profile_name"

        fun newInstance(profileName: String) =
            ProfileRemovedDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_PROFILE_NAME, profileName)
                }
            }

        /**
         * A private extension in the companion, reachable from the dialog's instance code.
         */
        private fun Bundle.getProfileName(): String =
            checkNotNull(getString(KEY_PROFILE_NAME)) { "Profile name must be passed" }
    }
}
