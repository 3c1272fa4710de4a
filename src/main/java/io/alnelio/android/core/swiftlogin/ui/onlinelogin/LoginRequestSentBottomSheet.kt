/*
 * Shows a non-cancelable bottom sheet with a message and a Lottie animation that starts when the
 * dialog is shown. When the animation ends, the parent fragment is told through
 * onLoginRequestSentDisplayed. The message must be given with setDisplayMessage before the view is
 * created. It is written to saved state and read back in onCreate after recreation. The parent
 * must implement the listener interface, which is checked in onCreate.
 */
package io.alnelio.android.core.swiftlogin.ui.onlinelogin

import android.animation.Animator
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.alnelio.android.core.R

class LoginRequestSentBottomSheet : BottomSheetDialogFragment() {

    private lateinit var loginRequestSentAnimationView: LottieAnimationView
    private lateinit var DisplayMessage: TextView
    private lateinit var message: String
    private var listener: LoginRequestSentBottomSheetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // There is no saved state on first creation, so message stays unset until
        // setDisplayMessage is called.
        savedInstanceState?.getString(KEY_MESSAGE)?.let { message = it }
        // Back presses and touches outside do not close the sheet.
        isCancelable = false
        listener = try {
            parentFragment as LoginRequestSentBottomSheetListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$parentFragment must implement LoginRequestSentBottomSheetListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_login_request_sent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view)
        (requireDialog() as BottomSheetDialog).setDismissWithAnimation(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        (super.onCreateDialog(savedInstanceState)).let { dialog ->
            dialog.setOnShowListener {
                // The show listener fires after onViewCreated, so the lateinit animation view is
                // already assigned here.
                loginRequestSentAnimationView.playAnimation()
            }
            return dialog
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Like the view setup, this read requires setDisplayMessage to have been called.
        outState.putString(KEY_MESSAGE, message)
    }

    override fun onDestroy() {
        // The listener set in onCreate is released in the matching onDestroy.
        listener = null
        super.onDestroy()
    }

    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            // The end of the animation is the only point at which the parent hears from the sheet;
            // a cancelled animation sends nothing.
            listener?.onLoginRequestSentDisplayed()
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    private fun setUpChildViews(view: View) {
        // Login request sent animation view
        loginRequestSentAnimationView = view.findViewById(R.id.login_request_sent_animation_view)
        // Lottie renders merge paths only when they are enabled, and this flag applies on KitKat
        // and above.
        loginRequestSentAnimationView.enableMergePathsForKitKatAndAbove(true)
        loginRequestSentAnimationView.addAnimatorListener(animatorListener)

        // Login request sent message
        DisplayMessage = view.findViewById(R.id.login_request_sent_text_view)
        // setDisplayMessage must be called before the view is created, or this lateinit read
        // throws. A recreated sheet gets the message back from its saved state.
        DisplayMessage.text = message
    }

    /**
     * This only stores the text; a view that already exists keeps its old message until it is
     * recreated.
     */
    fun setDisplayMessage(message: String) {
        this.message = message
    }

    interface LoginRequestSentBottomSheetListener {
        fun onLoginRequestSentDisplayed()
    }

    companion object {
        private const val KEY_MESSAGE = "message"

        @JvmStatic
        fun newInstance() = LoginRequestSentBottomSheet()
    }
}
