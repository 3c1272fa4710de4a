/*
 * Shows a profile registration form that reads and writes shared state through an activity-scoped
 * AddProfileViewModel. Once the view exists, the toolbar and form fields are bound, and if the
 * view model already holds profile details, the fields are prefilled and a confirmation dialog is
 * shown. Submitting builds a ProfileDetails from the current field text and passes it to the view
 * model, while the toolbar's navigation button cancels instead.
 */
package io.alnelio.android.core.addprofile.ui.register

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.hbb20.CountryCodePicker
import io.alnelio.android.core.R
import io.alnelio.android.core.addprofile.ui.AddProfileViewModel
import io.alnelio.android.core.addprofile.ui.ProfileDetails

// AddProfile Registration Screen UI
internal class RegisterProfileFragment : Fragment() {

    /**
     * Scoped to the host activity, so every fragment in that activity that asks for it this way
     * shares this instance and the profile details it holds.
     */
    private val addProfileViewModel: AddProfileViewModel by activityViewModels()

    /**
     * These lateinit views are assigned only in onViewCreated, through setUpToolbar and
     * setUpChildViews, and reading one before that throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var userFullNameEditText: EditText
    private lateinit var usercountryCode : CountryCodePicker
    private lateinit var organizationIdEditText: EditText
    private lateinit var userPersonalEmailEditText: EditText
    private lateinit var userCorporateEmailEditText: EditText
    private lateinit var userPhoneEditText: EditText
    private lateinit var submitProfileButton: Button

    companion object {
        fun newInstance(): RegisterProfileFragment = RegisterProfileFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpToolbar(view)
        // Binding must come before the prefill step, because prefillRegisterationForm writes into
        // these EditText fields.
        setUpChildViews(view)
        if (isProfileDetailsAvailable()){
            prefillRegisterationForm()
            AlertDialog("Confirm user details","Please check user details before registration","OK")
        }
    }

    // SET UP TOOLBAR
    private fun setUpToolbar(view: View) {
        toolbar = view.findViewById(R.id.register_profile_toolbar)
        toolbar.setNavigationOnClickListener { addProfileViewModel.cancelAddingProfile() }
    }

    // SET UP ALL SUB COMPONENTS
    private fun setUpChildViews(view: View) {
        userFullNameEditText = view.findViewById(R.id.register_profile_edit_text_employee_name)
        organizationIdEditText = view.findViewById(R.id.register_profile_edit_text_organisation_id)
        userPersonalEmailEditText =
            view.findViewById(R.id.register_profile_edit_text_personal_email_id)
        userCorporateEmailEditText =
            view.findViewById(R.id.register_profile_edit_text_corporate_email_id)
        userPhoneEditText = view.findViewById(R.id.register_profile_edit_text_contact_number)
        submitProfileButton = view.findViewById(R.id.register_profile_button_confirm)
        usercountryCode= view.findViewById(R.id.country_code_picker)
        submitProfileButton.setOnClickListener { onSubmitButtonClicked() }
    }

    private fun isProfileDetailsAvailable():Boolean{
        return(addProfileViewModel.getProfileDetails()!=null)
    }
    private fun prefillRegisterationForm(){

        // The !! depends on isProfileDetailsAvailable having just seen a non-null value, and
        // getProfileDetails is called again for each field. The country code picker is not touched
        // here.
        userFullNameEditText.setText(addProfileViewModel.getProfileDetails()!!.userFullName)
        userPersonalEmailEditText.setText(addProfileViewModel.getProfileDetails()!!.userPersonalEmail)
        userCorporateEmailEditText.setText(addProfileViewModel.getProfileDetails()!!.userCorporateEmail)
        userPhoneEditText.setText(addProfileViewModel.getProfileDetails()!!.userPhone)
        organizationIdEditText.setText(addProfileViewModel.getProfileDetails()!!.organizationId)
    }
    /**
     * A plain Dialog inflated from custom_alert, so the findViewById lookups resolve inside the
     * dialog's content and must run after setContentView.
     */
    fun AlertDialog(title:String,content:String?,button:String){
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.custom_alert)

        // set the custom dialog components - text and button
        val titleTextView = dialog.findViewById<TextView>(R.id.alert_box_title)
        val description = dialog.findViewById<TextView>(R.id.alert_box_content)
        val yesBtn   = dialog.findViewById<Button>(R.id.alert_box_button)

        titleTextView.setText(title)
        // content is nullable and is passed straight to the TextView.
        description.setText(content)
        yesBtn.setText(button)

        dialog.show()

        // The only action is to dismiss the dialog, and nothing is reported back to the fragment.
        yesBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    // ON SUBMIT BUTTON CLICKED
    private fun onSubmitButtonClicked() {
        // Each field's text is turned into a String, and missing text becomes "". The phone number
        // is kept apart from the country code. For example, if the picker's selectedCountryCode is
        // "91", countryCode becomes "+91".
        val profileDetails = ProfileDetails(
            userFullName = userFullNameEditText.text?.toString().orEmpty(),
            organizationId = organizationIdEditText.text?.toString().orEmpty(),
            userPersonalEmail = userPersonalEmailEditText.text?.toString().orEmpty(),
            userCorporateEmail = userCorporateEmailEditText.text?.toString().orEmpty(),
            userPhone = userPhoneEditText.text?.toString().orEmpty(),
            countryCode = "+" + usercountryCode.selectedCountryCode
        )
        // This fragment does no checks, so empty or malformed values reach registerProfile exactly
        // as typed.
        addProfileViewModel.registerProfile(profileDetails)
    }

}
