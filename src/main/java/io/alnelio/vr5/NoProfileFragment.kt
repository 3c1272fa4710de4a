/*
 * Shows the empty-profile screen and forwards its two add-profile buttons to the activity-scoped
 * MainViewModel, which posts an addProfileEvent carrying QR_SCAN or MANUAL. The layout is inflated
 * in onCreateView, and listeners are attached in onViewCreated once the view exists.
 */
package io.alnelio.vr5

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

class NoProfileFragment : Fragment() {

    companion object {
        fun newInstance(): NoProfileFragment {
            return NoProfileFragment()
        }
    }

    /**
     * Resolves to the activity's MainViewModel, so taps reach observers at activity level and the
     * fragment shares one load with the activity.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_no_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpChildViews(view)
    }

    private fun setUpChildViews(view: View) {
        // Add profile by scanning Qr Code
        view.findViewById<Button>(R.id.no_profile_button_add_profile_scan_qr).setOnClickListener {
            mainViewModel.addProfileByScanningQrCode()
        }

        // Add profile manually
        view.findViewById<Button>(R.id.no_profile_button_add_profile_manual).setOnClickListener {
            mainViewModel.addProfileManually()
        }
    }
}
