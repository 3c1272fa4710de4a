/*
 * Shows a bottom sheet offering QR scanning or manual entry, reports the tapped choice to its
 * parent fragment and then closes. The parent is taken as the listener in onCreate and released in
 * onDestroy, so the sheet must be shown through the child fragment manager of a fragment that
 * implements the listener interface.
 */
package io.alnelio.vr5

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AddProfileOptionsBottomSheet : BottomSheetDialogFragment() {
    private var listener: AddProfileOptionsListener? = null

    interface AddProfileOptionsListener {
        fun onAddProfileByScanningQrSelected()
        fun onAddProfileManuallySelected()
    }

    companion object {
        fun newInstance(): AddProfileOptionsBottomSheet {
            return AddProfileOptionsBottomSheet()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails with ClassCastException when there is no parent fragment or it lacks the
        // interface, so a wrong host fails when the sheet is created rather than on a tap.
        listener = parentFragment as? AddProfileOptionsListener
        if (listener == null)
            throw ClassCastException("$parentFragment must implement AddProfileOptionsListener")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_add_profile_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpChildViews(view)
    }

    override fun onDestroy() {
        listener = null

        super.onDestroy()
    }

    private fun setUpChildViews(view: View) {
        // Each button notifies the listener first and then dismisses the sheet.
        view.findViewById<Button>(R.id.add_profile_options_button_scan_qr).setOnClickListener {
            listener?.onAddProfileByScanningQrSelected()
            dismiss()
        }

        view.findViewById<Button>(R.id.add_profile_options_button_add_manually).setOnClickListener {
            listener?.onAddProfileManuallySelected()
            dismiss()
        }
    }
}
