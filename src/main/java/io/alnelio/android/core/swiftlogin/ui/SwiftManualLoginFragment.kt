/*
 * Collects login data typed by the user and hands it to the parent through the Fragment Result API
 * under REQUEST_KEY_SWIFT_LOGIN_DATA. The confirm button posts the field's text, and the toolbar's
 * navigation icon posts null. Neither path removes the fragment, so the listener decides what
 * happens next.
 */
package io.alnelio.android.core.swiftlogin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import io.alnelio.android.core.R
import kotlin.jvm.JvmStatic

class SwiftManualLoginFragment : Fragment() {

    /**
     * These fields are assigned in setUpChildViews during onViewCreated. The click handlers run
     * only after that, so they always see initialized views.
     */
    private lateinit var loginDataEditText: EditText
    private lateinit var loginButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_swift_manual_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpToolbar(view = view)
        setUpChildViews(view = view)
    }

    private fun setUpToolbar(view: View) {
        view.findViewById<Toolbar>(R.id.swift_manual_login_toolbar)
            .setNavigationOnClickListener {
                setFragmentResult(
                    requestKey = REQUEST_KEY_SWIFT_LOGIN_DATA,
                    result = bundleOf(
                        RESULT_KEY_SWIFT_LOGIN_DATA to null
                    ),
                )
            }
    }

    private fun setUpChildViews(view: View) {
        loginDataEditText = view.findViewById(R.id.swift_manual_login_edit_text_login_data)
        loginButton = view.findViewById(R.id.swift_manual_login_button_confirm)
        loginButton.setOnClickListener {
            onLoginButtonClicked()
        }
    }

    /**
     * An empty field posts an empty string rather than null, so the listener can tell a blank
     * submission from the navigation path. Each click posts a fresh result under the same key.
     */
    private fun onLoginButtonClicked() {
        setFragmentResult(
            requestKey = REQUEST_KEY_SWIFT_LOGIN_DATA,
            result = bundleOf(
                RESULT_KEY_SWIFT_LOGIN_DATA to loginDataEditText.text.toString()
            ),
        )
    }

    companion object {

        const val REQUEST_KEY_SWIFT_LOGIN_DATA = "request_swift_login_data"

        const val RESULT_KEY_SWIFT_LOGIN_DATA = "result_swift_login_data"

        @JvmStatic
        fun newInstance(): SwiftManualLoginFragment = SwiftManualLoginFragment()
    }
}
