/*
 * Shows the temporary profiles held by the activity-scoped ViewProfileViewModel and lets the user
 * add one by scanning a QR code. A button press starts a zxing scan, and the result comes back
 * through onActivityResult. onQRCodeScanned then passes the contents to parseProfileData, which
 * runs the parser in lifecycleScope and hands parsed data to the view model. The adapter callback
 * sends activation or deactivation requests for a row to the same view model. A cancelled scan,
 * missing contents or invalid data show a toast where applicable and finish the host activity.
 */
package io.alnelio.android.core.viewprofile.ui

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import io.alnelio.android.core.R
import io.alnelio.android.core.viewprofile.domain.DefaultTemporaryProfileDataParser
import io.alnelio.android.core.viewprofile.domain.ParseTemporaryProfileData
import kotlinx.coroutines.launch

class TemporaryProfileFragment : Fragment() {

    companion object {
        fun newInstance() = TemporaryProfileFragment()
    }

    /**
     * Scoped to the host activity, so every fragment of that activity that uses activityViewModels
     * gets this same instance and its temprofile data.
     */
    private val viewProfileViewModel: ViewProfileViewModel by activityViewModels()
    private var hostname: String = ""
    /**
     * Created on first use, which happens only after a scan returns contents.
     */
    private val parseTemporaryProfileData: ParseTemporaryProfileData by lazy {
        DefaultTemporaryProfileDataParser()
    }
    lateinit var recyclerView: RecyclerView
    lateinit var noTempProfileAvailable: TextView
    /**
     * The row callback stores the row's Hostname in hostname before acting. It calls activation
     * when the flag it receives is true and deactivation otherwise.
     */
    private val temporaryProfileAdapter: TemporaryProfileAdapter =
        TemporaryProfileAdapter { profile: tempProfile, isActive: Boolean ->
            hostname = profile.Hostname
            if (isActive) {
                viewProfileViewModel.initiageProfileActivation(profile)
            } else {
                viewProfileViewModel.initiageProfileDeActivation(profile)
            }
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_temporary_profile, container, false)
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the scanner's request code is handled here, and every other code goes to super.
        // Within it, result codes other than OK and CANCELED are ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val result = IntentIntegrator.parseActivityResult(
                        requestCode, resultCode, data
                    )
                    // contents may be null, and onQRCodeScanned handles that case.
                    onQRCodeScanned(result.contents)
                }

                Activity.RESULT_CANCELED -> {
                    // Backing out of the scanner closes the whole host activity, not only this
                    // fragment.
                    requireActivity().finish()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpChildViews(view)
        setUpToolbar(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpChildViews(view: View) {
        val scanQRButton: Button = view.findViewById(R.id.temporary_profiles_generate_key_button)
        scanQRButton.setOnClickListener {
            openQRCodeScanner()
        }
        // The load is requested before the views and observer are set up. The observer is bound to
        // viewLifecycleOwner, so it stops receiving lists once the view is destroyed.
        viewProfileViewModel.loadTempProfile()
        recyclerView = view.findViewById(R.id.temporary_profile_recycler_view)
        noTempProfileAvailable = view.findViewById(R.id.temporary_profile_no_temporary_profile_text_view)
        viewProfileViewModel.temprofile.observe(
            viewLifecycleOwner,
        ) { tempProfilesList ->
            if (tempProfilesList.isEmpty()) {
                // An empty list is not submitted, so the adapter keeps its previous items while
                // the RecyclerView is hidden.
                noTempProfileAvailable.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                recyclerView.visibility = View.VISIBLE
                noTempProfileAvailable.visibility = View.GONE
                temporaryProfileAdapter.submitList(tempProfilesList)
                // The adapter is attached only when a non-empty list arrives, so while lists stay
                // empty the RecyclerView has no adapter.
                recyclerView.adapter = temporaryProfileAdapter
            }
        }
    }

    private fun setUpToolbar(view: View) {
        view.findViewById<Toolbar>(R.id.temporary_profile_tool_bar)
            .setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        view.findViewById<TextView>(R.id.temporary_profile_text_view_toolbar).text =
            "DESKTOP PROFILES"
    }

    private fun openQRCodeScanner() {
        // Binding the scan to this fragment routes its result to this fragment's onActivityResult
        // rather than to the activity's.
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        // Uses the back camera, with the scan beep and barcode image capture turned off.
        integrator.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)
        integrator.setBeepEnabled(false)
        integrator.setBarcodeImageEnabled(false)
        integrator.initiateScan()
    }


    private fun onQRCodeScanned(scannedData: String?) {
        // Non-null contents go to the parser. Null contents show a toast and finish the host
        // activity.
        scannedData?.also { parseProfileData(it) } ?: run {
            showToast("Cannot scan the QR code")
            requireActivity().finish()
        }
    }

    private fun onInvalidDataFound(data: String) {
        showToast("Invalid login data")
        requireActivity().finish()
    }

    private fun parseProfileData(inputData: String) {
        // Running in lifecycleScope cancels the parse if the fragment is destroyed before it
        // completes.
        lifecycleScope.launch {
            when (val result = parseTemporaryProfileData(
                ParseTemporaryProfileData.ParseTemporaryProfileDataRequest(inputData)
            )){
                is ParseTemporaryProfileData.ParseTemporaryProfileDataResult.Success -> {
                    // on below line we are getting the data in object class
                    val tempProfileData = result.tempProfileData

                    // on below line we are generating the temp profile if data is successfully extracted from result
                    viewProfileViewModel.initiageTemporaryProfileGeneration(tempProfileData)

                }

                is ParseTemporaryProfileData.ParseTemporaryProfileDataResult.InvalidData -> {
                    onInvalidDataFound(result.data)
                }
            }
        }
    }

    private fun showToast(message: String) {
        // requireContext throws if the fragment is not attached when the toast is shown.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
