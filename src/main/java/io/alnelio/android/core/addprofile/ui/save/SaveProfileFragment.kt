/*
 * Collects a profile name, a PIN and its confirmation, and hands them to the activity-scoped
 * AddProfileViewModel when Save is tapped. onCreateView inflates the layout. onViewCreated then
 * looks up the child views into lateinit fields and wires their listeners, so those fields must
 * not be read before the view exists. Save disables its own button after submitting, and an edit
 * in any of the three fields enables it again. Back cancels the whole add-profile flow through the
 * same view model.
 */
package io.alnelio.android.core.addprofile.ui.save

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

internal class SaveProfileFragment : Fragment() {
    /**
     * Scoped to the host activity, so this fragment and the verify screen share one view model
     * instance and its state.
     */
    private val addProfileViewModel: AddProfileViewModel by activityViewModels()

    /**
     * These four are bound in setUpChildViews, and reading any of them before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var profileNameEditText: EditText
    private lateinit var profilePinEditText: EditText
    private lateinit var confirmProfilePinEditText: EditText
    private lateinit var saveProfileButton: Button

    companion object {
        fun newInstance() = SaveProfileFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_save_profile, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpChildViews(view)

        // Back on this screen cancels adding the profile; tied to the view lifecycle, the callback
        // is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, true) {
                addProfileViewModel.cancelAddingProfile()
            }
    }

    private fun setUpChildViews(view: View) {
        profileNameEditText = view.findViewById(R.id.save_profile_edit_text_profile_name)
        profilePinEditText = view.findViewById(R.id.save_profile_edit_text_profile_pin)
        confirmProfilePinEditText = view.findViewById(R.id.save_profile_edit_text_confirm_pin)
        saveProfileButton = view.findViewById(R.id.save_profile_button_save)

        saveProfileButton.setOnClickListener {
            onSaveButtonClicked()
            // The button is disabled after the input is handed off, so repeated taps do not
            // resubmit the same values. It stays off until one of the three fields changes.
            saveProfileButton.isEnabled = false
        }

        // Both onTextChanged and afterTextChanged re-enable Save, so typing one character sets
        // isEnabled to true twice. The second assignment has no further effect.
        profileNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                saveProfileButton.isEnabled = true
            }

            override fun afterTextChanged(s: Editable) {
                saveProfileButton.isEnabled = true
            }
        })

        profilePinEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                saveProfileButton.isEnabled = true
            }

            override fun afterTextChanged(s: Editable) {
                saveProfileButton.isEnabled = true
            }
        })

        confirmProfilePinEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                saveProfileButton.isEnabled = true
            }

            override fun afterTextChanged(s: Editable) {
                saveProfileButton.isEnabled = true
            }
        })
    }

    /**
     * Passes the raw text of all three fields, confirmation included, and nothing here compares
     * the PIN with its confirmation or checks for empty input.
     */
    private fun onSaveButtonClicked() {
        addProfileViewModel.saveProfile(
            profileName = profileNameEditText.text.toString(),
            profilePin = profilePinEditText.text.toString(),
            confirmedProfilePin = confirmProfilePinEditText.text.toString()
        )
    }
}
