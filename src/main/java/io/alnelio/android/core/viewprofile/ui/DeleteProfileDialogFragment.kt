/*
 * Shows a confirmation dialog for removing a profile and reports a confirmed removal to the parent
 * fragment through DeleteProfileDialogListener. Cancel only dismisses, and newInstance takes no
 * arguments, so the dialog holds no state of its own.
 */
package io.alnelio.android.core.viewprofile.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.alnelio.android.core.R

internal class DeleteProfileDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.pid_message_confirm_remove_profile))
            .setPositiveButton(
                getString(R.string.pid_label_remove)
            ) { _, _ ->
                (parentFragment as? DeleteProfileDialogListener)?.onDeleteProfileConfirmed()
                // Dismissed after the callback runs; if there is no parent fragment, or it does
                // not implement the listener, the cast yields null and the dialog just closes.
                dismiss()
            }
            .setNegativeButton(R.string.pid_label_cancel) { _, _ ->
                dismiss()
            }
            .create()
    }

    /**
     * Only parentFragment is checked, so a host activity implementing this is never notified.
     */
    internal interface DeleteProfileDialogListener {
        fun onDeleteProfileConfirmed()
    }

    companion object {

        fun newInstance(): DeleteProfileDialogFragment {
            return DeleteProfileDialogFragment()
        }
    }
}
