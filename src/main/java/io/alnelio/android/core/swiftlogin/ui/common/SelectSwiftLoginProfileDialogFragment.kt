/*
 * Shows a list of profiles in a dialog and passes the tapped one, or a cancellation, to the parent
 * fragment. The host hands over the list through setProfilesList before the view exists.
 * onViewCreated then binds the parent as listener and submits the list to the adapter. The list is
 * written to the saved state so a recreated dialog can rebuild its rows, and each tap reports to
 * the listener before dismissing the dialog.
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

class SelectSwiftLoginProfileDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = SelectSwiftLoginProfileDialogFragment()

        /**
         * Bundle key under which profilesList is saved and restored.
         */
        private const val KEY_PROFILES_LIST = "profilesList"
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView, so callbacks reach the parent only while
     * the view exists.
     */
    private var listener: SelectSwiftLoginProfileListener? = null

    /**
     * Reports first and dismisses after, so the listener gets the choice while the dialog is still
     * attached.
     */
    private val swiftLoginProfilesAdapter = SwiftLoginProfilesAdapter { swiftLoginProfile ->
        listener?.onSwiftLoginProfileSelected(swiftLoginProfile)

        dismiss()
    }

    private lateinit var swiftLoginProfilesRecyclerView: RecyclerView

    /**
     * Read by setUpChildViews and onSaveInstanceState, so it must hold a value from
     * setProfilesList or from the saved state before either runs.
     */
    private lateinit var profilesList: List<SwiftLoginProfile>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the system gets its list back from the saved state.
        savedInstanceState?.getParcelableArrayList<SwiftLoginProfile>(KEY_PROFILES_LIST)?.let { profilesList = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Wrapped in an ArrayList because putParcelableArrayList takes that type, not a plain
        // List.
        outState.putParcelableArrayList(KEY_PROFILES_LIST, ArrayList(profilesList))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_select_swift_login_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeSelectSwiftLoginProfileListener()
        setUpChildViews(view)
    }

    override fun onStart() {
        super.onStart()

        // A transparent window background lets only the layout's own shape show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Sizes the window in onResume, once the dialog window exists. The width is 90% of the window
     * width, so 1080 px gives 972 px, and the height comes from a fixed dimension resource.
     */
    override fun onResume() {
        dialog?.window?.apply {
            val deviceWidth: Int
            val deviceHeight = resources.getDimensionPixelSize(R.dimen.pid_height_select_login_profile_dialog)

            // currentWindowMetrics exists from API 30 on, and older versions read the display size
            // through defaultDisplay.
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

            // toInt truncates, so a width of 1085 px gives 976.5, which becomes 976.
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
     * Runs when the dialog is cancelled, for example by a back press or an outside tap, and not
     * when dismiss() runs after a selection.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.let {
            it.onSelectSwiftLoginProfileCancelled()
        }

        super.onCancel(dialog)
    }

    /**
     * Throws when the parent fragment does not implement the listener, and also when there is no
     * parent fragment, because the as? cast then yields null.
     */
    private fun initializeSelectSwiftLoginProfileListener() {
        listener = parentFragment as? SelectSwiftLoginProfileListener

        listener ?: throw ClassCastException("$parentFragment must implement SelectSwiftLoginProfileListener")
    }

    private fun setUpChildViews(view: View) {
        swiftLoginProfilesRecyclerView =
            view.findViewById(R.id.select_swift_login_profile_recycler_view)
        swiftLoginProfilesRecyclerView.apply {
            adapter = swiftLoginProfilesAdapter
        }

        swiftLoginProfilesAdapter.submitList(profilesList)
    }

    interface SelectSwiftLoginProfileListener {
        fun onSwiftLoginProfileSelected(swiftLoginProfile: SwiftLoginProfile)

        fun onSelectSwiftLoginProfileCancelled()
    }

    /**
     * Must be called before the view is created, unless the list comes back from the saved state.
     */
    fun setProfilesList(profilesList: List<SwiftLoginProfile>) {
        this.profilesList = profilesList
    }
}
