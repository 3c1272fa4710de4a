/*
 * Shows the home screen for one profile. It reads the profile, user and organization names once
 * from the activity-scoped ViewProfileViewModel and wires each option row to a view-model action.
 * It also switches between the generate and upload rows as profileKeyPairState changes.
 * onViewCreated must run setUpChildViews before setUpViewModelObservers, because the observer
 * writes to the lateinit fields that setUpChildViews assigns. Removing a profile goes through a
 * DeleteProfileDialogFragment shown in the child fragment manager, and this fragment implements
 * that dialog's listener so onDeleteProfileConfirmed can forward to removeProfile.
 */
package io.alnelio.android.core.viewprofile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import io.alnelio.android.core.R

/**
 * Fragment that displays the home screen for a profile
 */
class ProfileDetailsFragment : Fragment(), DeleteProfileDialogFragment.DeleteProfileDialogListener {

    /**
     * Scoped to the host activity, so the same view-model instance and its key-pair state are
     * shared with other fragments of that activity and survive this fragment being recreated.
     */
    private val viewProfileViewModel: ViewProfileViewModel by activityViewModels()

    /**
     * These lateinit fields are set only in setUpChildViews; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var generateProfileKeyPairButton: LinearLayout
    private lateinit var uploadProfilePublicKeyButton: LinearLayout
    private lateinit var uploadProfilePublicKeyLabelTextView: TextView
    private lateinit var downloadRolesButton: LinearLayout
    private lateinit var viewSigningKeysButton: LinearLayout
    private lateinit var viewTemporaryProfileButton: LinearLayout

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_profile_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpToolbar(view)
        setUpChildViews(view)
        // Must come last: the observer callback can fire immediately and touches the row fields
        // assigned just above.
        setUpViewModelObservers()
    }

    /**
     * Called through DeleteProfileDialogFragment.DeleteProfileDialogListener; what happens to the
     * screen after removal is left to the view model.
     */
    override fun onDeleteProfileConfirmed() {
        viewProfileViewModel.removeProfile()
    }

    private fun setUpToolbar(rootLayout: View) {
        rootLayout.findViewById<Toolbar>(R.id.profile_details_toolbar).apply {
            setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        // The name is copied once when the view is created, so later changes in the view model are
        // not reflected here.
        rootLayout.findViewById<TextView>(R.id.profile_details_text_view_profile_name).apply {
            text = viewProfileViewModel.getProfileName()
        }
    }

    private fun setUpChildViews(rootLayout: View) {
        generateProfileKeyPairButton = rootLayout.findViewById(R.id.profile_details_option_generate_key_pair)
        uploadProfilePublicKeyButton = rootLayout.findViewById(R.id.profile_details_option_upload_profile_public_key)
        uploadProfilePublicKeyLabelTextView =
            rootLayout.findViewById(R.id.profile_details_text_view_label_upload_profile_public_key_option)
        downloadRolesButton = rootLayout.findViewById(R.id.profile_details_option_fetch_roles)
        viewSigningKeysButton = rootLayout.findViewById(R.id.profile_details_option_signing_keys)
        viewTemporaryProfileButton = rootLayout.findViewById(R.id.profile_details_option_temp_profile)

        rootLayout.findViewById<TextView>(R.id.profile_details_text_view_user_full_name).apply {
            text = viewProfileViewModel.getUserFullName()
        }

        rootLayout.findViewById<TextView>(R.id.profile_details_text_view_organization_name).apply {
            text = viewProfileViewModel.getOrganizationName()
        }

        generateProfileKeyPairButton.setOnClickListener {
            onGenerateProfileKeyPairButtonClicked()
        }
        uploadProfilePublicKeyButton.setOnClickListener {
            onUploadProfilePublicKeyButtonClicked()
        }
        downloadRolesButton.setOnClickListener {
            onDownloadRolesButtonClicked()
        }
        viewSigningKeysButton.setOnClickListener {
            // The signing-keys and temporary-profile rows have no local handler and delegate
            // straight to the view model.
            viewProfileViewModel.loadsigningscreen()
        }
        viewTemporaryProfileButton.setOnClickListener {
            viewProfileViewModel.loadtemporaryprofilescreen()
        }

        // The remove row is not kept in a field because only its click listener is ever needed.
        rootLayout.findViewById<LinearLayout>(R.id.profile_details_option_remove_profile).apply {
            setOnClickListener {
                showRemoveProfileConfirmationDialog()
            }
        }
    }

    private fun setUpViewModelObservers() {
        // Observing with viewLifecycleOwner rather than the fragment ties the observer to the
        // view, so it never writes to views after onDestroyView.
        viewProfileViewModel.profileKeyPairState.observe(viewLifecycleOwner) {
            // Exhaustive over the sealed class and keeps exactly one of the two rows visible; e.g.
            // KeyPairGenerated(publicKeyUploaded = true) hides generate, shows upload, and sets
            // the re-upload label.
            when (it) {
                is ProfileKeyPairState.KeyPairGenerated -> {
                    generateProfileKeyPairButton.visibility = View.GONE
                    uploadProfilePublicKeyButton.visibility = View.VISIBLE
                    if (it.publicKeyUploaded) {
                        uploadProfilePublicKeyLabelTextView.text =
                            getString(R.string.pid_label_re_upload_profile_public_key)
                    } else {
                        uploadProfilePublicKeyLabelTextView.text =
                            getString(R.string.pid_label_upload_profile_public_key)
                    }
                }
                // The upload label is left as it was, which is harmless because its row is hidden
                // in this state.
                ProfileKeyPairState.KeyPairNotGenerated -> {
                    uploadProfilePublicKeyButton.visibility = View.GONE
                    generateProfileKeyPairButton.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onGenerateProfileKeyPairButtonClicked() {
        viewProfileViewModel.initiateProfileKeyPairGeneration()
    }

    private fun onUploadProfilePublicKeyButtonClicked() {

        viewProfileViewModel.initiateProfilePublicKeyUpload()

    }

    private fun onDownloadRolesButtonClicked() {
        viewProfileViewModel.initiateDownloadRoles()
    }

    private fun showRemoveProfileConfirmationDialog() {
        // The tag is passed to the child fragment manager along with the dialog.
        DeleteProfileDialogFragment
            .newInstance()
            .show(childFragmentManager, TAG_DELETE_PROFILE_DIALOG_FRAGMENT)
    }

    companion object {
        private const val TAG_DELETE_PROFILE_DIALOG_FRAGMENT = "DeleteProfileDialog"

        /**
         * Takes no arguments because everything shown comes from the shared view model.
         */
        fun newInstance() = ProfileDetailsFragment()
    }
}
