/*
 * Shows an offline login code in a dialog that is centred and 90% as wide as the window, with the
 * code taken from the fragment arguments set by newInstance. When the view is created, the parent
 * fragment is resolved as an OfflineLoginCodeDialogListener. The parent is then told
 * onLoginCodeRead when the user presses OK or cancels the dialog. The listener is set in
 * onViewCreated and cleared in onDestroyView, so callbacks reach the parent only while the view
 * exists.
 */
package io.alnelio.android.core.swiftlogin.ui.offlinelogin

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.alnelio.android.core.R

class OfflineLoginCodeDialogFragment : DialogFragment() {

    private var listener: OfflineLoginCodeDialogListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_offline_login_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is resolved before the OK button is wired, so a parent without the
        // interface fails here rather than leaving taps unanswered.
        initializeOfflineLoginCodeDialogListener()
        setUpChildViews(view)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            // Set window background as transparent
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onResume() {
        dialog?.window?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = window.windowManager.currentWindowMetrics.bounds
                val width = (bounds.width() * 0.9).toInt()
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                val size = Point()
                window.windowManager.defaultDisplay.getSize(size)
                val width = (size.x * 0.90).toInt()
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            window.setGravity(Gravity.CENTER)
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // The listener is fetched again in onViewCreated, so a recreated view gets a fresh
        // reference.
        listener = null
        super.onDestroyView()
    }

    override fun onCancel(dialog: DialogInterface) {
        // A cancel sends the parent the same callback as the OK button, so the parent cannot tell
        // the two apart.
        listener?.onLoginCodeRead()
        super.onCancel(dialog)
    }

    private fun setUpChildViews(view: View) {
        // Show login code in text view
        view.findViewById<TextView>(R.id.offline_login_code_text_view_code).text =
            arguments?.getLoginCode()

        // OK button
        view.findViewById<Button>(R.id.offline_login_code_button_ok).setOnClickListener {
            listener?.onLoginCodeRead()
            dismiss()
        }
    }

    private fun initializeOfflineLoginCodeDialogListener() {
        // The safe cast yields null both when there is no parent fragment and when the parent
        // lacks the interface, so both cases throw below.
        listener = parentFragment as? OfflineLoginCodeDialogListener
        if (listener == null)
            throw ClassCastException("$parentFragment must implement OfflineLoginCodeListener")
    }

    interface OfflineLoginCodeDialogListener {
        fun onLoginCodeRead()
    }

    companion object {
        private const val KEY_OFFLINE_LOGIN_CODE = "swift_offline_login_code"

        @JvmStatic
        fun newInstance(loginCode: String) = OfflineLoginCodeDialogFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_OFFLINE_LOGIN_CODE, loginCode)
            }
        }

        /**
         * Throws when the key is absent, for example when the fragment was built without
         * newInstance.
         */
        private fun Bundle.getLoginCode(): String =
            getString(KEY_OFFLINE_LOGIN_CODE) ?: throw IllegalStateException("Login code must be passed")
    }
}
