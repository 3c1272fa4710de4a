/*
 * Shows a dialog that offers two login modes and reports the choice to the parent through the
 * Fragment Result API. Each button posts QR_SCAN or MANUAL under REQUEST_KEY_SWIFT_LOGIN_MODE and
 * then dismisses the dialog. Cancelling the dialog posts null under the same key instead. onStart
 * and onResume restyle the window so the layout draws on a transparent background at 90% of the
 * screen width.
 */
package io.alnelio.android.core.swiftlogin.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import io.alnelio.android.core.R
import kotlin.jvm.JvmStatic
import kotlinx.parcelize.Parcelize

class SelectSwiftLoginModeDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_swift_login_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view = view)
    }

    /**
     * Calling dismiss() in code does not trigger onCancel, so each button produces exactly one
     * result.
     */
    private fun setUpChildViews(view: View) {
        view.findViewById<Button>(R.id.select_swift_login_mode_button_scan_qr)
            .setOnClickListener {
                setFragmentResult(
                    requestKey = REQUEST_KEY_SWIFT_LOGIN_MODE,
                    result = bundleOf(RESULT_KEY_SWIFT_LOGIN_MODE to SwiftLoginMode.QR_SCAN),
                )
                this@SelectSwiftLoginModeDialogFragment.dismiss()
            }
        view.findViewById<Button>(R.id.select_swift_login_mode_button_manual)
            .setOnClickListener {
                setFragmentResult(
                    requestKey = REQUEST_KEY_SWIFT_LOGIN_MODE,
                    result = bundleOf(RESULT_KEY_SWIFT_LOGIN_MODE to SwiftLoginMode.MANUAL),
                )
                this@SelectSwiftLoginModeDialogFragment.dismiss()
            }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * The window is sized before super.onResume, on every resume. For a 1080 px wide window the
     * width is (1080 * 0.9).toInt() = 972 px, and the height wraps the content. API 30 and above
     * read the window bounds, while older releases read the display size.
     */
    override fun onResume() {
        dialog?.window?.let { win ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = win.windowManager.currentWindowMetrics
                val bounds = metrics.bounds
                win.setLayout((bounds.width() * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                val point = Point()
                win.windowManager.defaultDisplay.getSize(point)
                win.setLayout((point.x * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            win.setGravity(Gravity.CENTER)
        }
        super.onResume()
    }

    /**
     * This runs for back presses or outside touches, not for dismiss(). A null mode tells the
     * listener that no choice was made.
     */
    override fun onCancel(dialog: DialogInterface) {
        setFragmentResult(
            requestKey = REQUEST_KEY_SWIFT_LOGIN_MODE,
            result = bundleOf(RESULT_KEY_SWIFT_LOGIN_MODE to null),
        )
        super.onCancel(dialog)
    }

    /**
     * The enum is Parcelable so that bundleOf can store the value in the result Bundle.
     */
    @Parcelize
    enum class SwiftLoginMode : Parcelable {
        QR_SCAN,
        MANUAL;
    }

    companion object {

        const val REQUEST_KEY_SWIFT_LOGIN_MODE = "request_swift_login_mode"

        const val RESULT_KEY_SWIFT_LOGIN_MODE = "result_swift_login_mode"

        @JvmStatic
        fun newInstance(): SelectSwiftLoginModeDialogFragment = SelectSwiftLoginModeDialogFragment()
    }
}
