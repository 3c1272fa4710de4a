/*
 * Shows a list of roles in a dialog and passes the tapped role, or a cancellation, to the parent
 * fragment. The host sets the list through setRoleList. onViewCreated then binds the parent as
 * listener and submits the list to the adapter. A tap reports the role and dismisses the dialog,
 * and the background and sizing follow the same steps as the profile dialog.
 */
package io.alnelio.android.core.swiftlogin.ui.common

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import io.alnelio.android.core.R

class SelectSwiftLoginRoleDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = SelectSwiftLoginRoleDialogFragment()
    }

    /**
     * Non-null only between onViewCreated and onDestroyView.
     */
    private var listener: SelectSwiftLoginRoleListener? = null

    /**
     * Reports the role before dismissing, so the parent handles it while the dialog is still
     * attached.
     */
    private val swiftLoginRoleAdapter = SwiftLoginRolesAdapter { role ->
        listener?.onSwiftLoginRoleSelected(role)

        dismiss()
    }

    private lateinit var swiftLoginRolesRecyclerView: RecyclerView

    /**
     * Must be set through setRoleList before the view is created, because onViewCreated reads
     * it.
     */
    private lateinit var roleList: List<SwiftLoginRole>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_select_swift_login_role, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeSelectSwiftLoginRoleListener()
        setUpChildViews(view)
    }

    override fun onStart() {
        super.onStart()

        // Clears the default window background so the layout's own drawing shows at the edges.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * The width is 90% of the window width and the height is a fixed dimension, so 720 px wide
     * gives 648 px. Both are set in onResume because the window exists by then.
     */
    override fun onResume() {
        dialog?.window?.apply {
            val deviceWidth: Int
            val deviceHeight = resources.getDimensionPixelSize(R.dimen.pid_height_select_login_profile_dialog)

            // API 30 and later read the window metrics, and earlier versions read the default
            // display size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics

                val bounds = windowMetrics.bounds
                deviceWidth = bounds.width()
            } else {
                val size = Point()
                windowManager.defaultDisplay.getSize(size)

                deviceWidth = size.x
            }

            val percentage = 0.90

            setLayout((deviceWidth * percentage).toInt(), deviceHeight)
            setGravity(Gravity.CENTER)
        }

        super.onResume()
    }

    override fun onDestroyView() {
        listener = null

        super.onDestroyView()
    }

    /**
     * Runs on a back press or an outside tap. A selection ends through dismiss() and does not
     * reach this method.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.let {
            it.onSelectSwiftLoginRoleCancelled()
        }

        super.onCancel(dialog)
    }

    /**
     * Throws ClassCastException when the parent fragment is absent or does not implement
     * SelectSwiftLoginRoleListener, so a wrong host fails as soon as the view is created.
     */
    private fun initializeSelectSwiftLoginRoleListener() {
        listener = parentFragment as? SelectSwiftLoginRoleListener

        listener ?: throw ClassCastException("$parentFragment must implement SelectSwiftLoginProfileListener")
    }

    private fun setUpChildViews(view: View) {
        swiftLoginRolesRecyclerView =
            view.findViewById(R.id.select_swift_login_role_recycler_view)
        swiftLoginRolesRecyclerView.apply {
            adapter = swiftLoginRoleAdapter
        }

        swiftLoginRoleAdapter.submitList(roleList)
    }

    /**
     * The parent fragment must implement these callbacks: one for a tapped role and one for a
     * cancelled dialog.
     */
    interface SelectSwiftLoginRoleListener {
        fun onSwiftLoginRoleSelected(role: SwiftLoginRole)

        fun onSelectSwiftLoginRoleCancelled()
    }

    /**
     * Stores the list that onViewCreated submits, so call it after newInstance and before the
     * dialog's view is created.
     */
    fun setRoleList(roleList: List<SwiftLoginRole>) {
        this.roleList = roleList
    }

}
