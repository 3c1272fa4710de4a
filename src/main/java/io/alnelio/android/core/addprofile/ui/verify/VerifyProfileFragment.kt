/*
 * Reads an SMS code and an email code and passes them to the activity-scoped AddProfileViewModel
 * when Verify is tapped. Child views are bound into lateinit fields from onViewCreated, after
 * onCreateView has inflated the layout. The view model is the same instance the save screen uses.
 * Unlike the save screen, nothing here disables the verify button, so each tap calls verifyProfile
 * again.
 */
package io.alnelio.android.core.addprofile.ui.verify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import io.alnelio.android.core.R
import io.alnelio.android.core.addprofile.ui.AddProfileViewModel

internal class VerifyProfileFragment : Fragment() {
    private val addProfileViewModel: AddProfileViewModel by activityViewModels()

    private lateinit var smsCodeEditText: EditText
    private lateinit var emailCodeEditText: EditText
    private lateinit var verifyProfileButton: Button

    companion object {
        fun newInstance() = VerifyProfileFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_verify_profile, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpChildViews(view)

        requireActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, false) {
                addProfileViewModel.cancelAddingProfile()
            }
    }

    private fun setUpChildViews(view: View) {
        smsCodeEditText = view.findViewById(R.id.verify_profile_edit_text_sms_code)
        emailCodeEditText = view.findViewById(R.id.verify_profile_edit_text_email_code)
        verifyProfileButton = view.findViewById(R.id.verify_profile_button_verify)

        verifyProfileButton.setOnClickListener {
            onVerifyButtonClicked()
        }
    }

    private fun onVerifyButtonClicked() {
        addProfileViewModel.verifyProfile(
            smsCode = smsCodeEditText.text.toString(),
            emailCode = emailCodeEditText.text.toString()
        )
    }
}
