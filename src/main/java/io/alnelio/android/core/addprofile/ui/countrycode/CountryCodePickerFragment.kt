/*
 * Runs the country-code step of adding a profile. The step reads the details already held in the
 * activity-shared AddProfileViewModel, adds the picked country code, and sends the result to
 * registerProfile. onViewCreated wires the submit button and shows a confirmation alert, then sets
 * up the toolbar, whose navigation tap calls cancelAddingProfile. The alert appears each time the
 * view is created, so it also appears again when the view is recreated.
 */
package io.alnelio.android.core.addprofile.ui.countrycode

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.hbb20.CountryCodePicker

import io.alnelio.android.core.R
import io.alnelio.android.core.addprofile.ui.AddProfileViewModel
import io.alnelio.android.core.addprofile.ui.ProfileDetails


internal class CountryCodePickerFragment : Fragment() {

    /**
     * The [AddProfileViewModel] instance is shared with the host activity,
     * so it is obtained with the [activityViewModels] extension function.
     * */

    private val addProfileViewModel: AddProfileViewModel by activityViewModels()

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of [CountryCodePickerFragment].
         */
        fun newInstance() = CountryCodePickerFragment()
    }


    private lateinit var toolbar: Toolbar

    private lateinit var submitProfileButton: Button
    private lateinit var usercountryCode: CountryCodePicker

    @SuppressLint("InflateParams")
    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_country_code_picker,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view)
        setUpToolbar(view)

    }


    private fun setUpChildViews(view: View) {
        submitProfileButton = view.findViewById(R.id.register_profile_button_confirm_fragment)
        usercountryCode = view.findViewById(R.id.country_code_picker_fragment)
        submitProfileButton.setOnClickListener {
            onSubmitButtonClicked()
        }
        // This alert opens every time the child views are set up, before the user can submit.
        this.AlertDialog("Confirm Country Code", "Please Country Code before registration", "OK")
    }





    private fun setUpToolbar(view: View) {
        toolbar  = view.findViewById(R.id.register_profile_toolbar_fragment)


        // The navigation icon does not pop the fragment here. It asks the shared view model to
        // cancel the whole add-profile flow.
        toolbar.setNavigationOnClickListener {
            // back button action handled here
            addProfileViewModel.cancelAddingProfile()
        }
    }


    /**
     * Builds a plain Dialog from the custom_alert layout and fills in its title, content and
     * button text. A null content gives an empty content line. The button only dismisses the
     * dialog and reports nothing back.
     */
    public fun AlertDialog(title: String, content: String?, buttonText: String) {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.custom_alert)

        val titleTextView: TextView = dialog.findViewById(R.id.alert_box_title)
        val contentTextView: TextView = dialog.findViewById(R.id.alert_box_content)
        val button: Button = dialog.findViewById(R.id.alert_box_button)

        titleTextView.text = title
        contentTextView.text = content
        button.text = buttonText

        dialog.show()

        button.setOnClickListener {
            dialog.dismiss()
        }
    }


    /**
     * Calls getProfileDetails once per field, and each !! throws NullPointerException if no
     * details are stored. selectedCountryCode gets a '+' prefix, so picking code 91 stores "+91".
     */
    private fun onSubmitButtonClicked() {
        // Rebuild the profile details with the selected country code and register them.
        val profileDetails = ProfileDetails(
            userFullName = addProfileViewModel.getProfileDetails()!!.userFullName,
            organizationId = addProfileViewModel.getProfileDetails()!!.organizationId,
            userPersonalEmail = addProfileViewModel.getProfileDetails()!!.userPersonalEmail,
            userCorporateEmail = addProfileViewModel.getProfileDetails()!!.userCorporateEmail,
            userPhone = addProfileViewModel.getProfileDetails()!!.userPhone,
            countryCode = "+${usercountryCode.selectedCountryCode}"
        )

        // Sends the complete details, country code included, to the shared view model for
        // registration.
        addProfileViewModel.registerProfile(profileDetails)
    }

}
