/*
 * Displays the home list of profiles and routes the user's actions to the activity-scoped
 * MainViewModel. One RecyclerView chains four adapters in order: banner, add-profile card, list
 * header and the profiles themselves. Only the last of these is fed from the view model's profiles
 * LiveData. Tapping the add card opens the options bottom sheet as a child fragment, and the
 * choice comes back through the two listener methods here. A toolbar button opens a dialog that
 * shows the device's Android ID and can copy it.
 */
package io.alnelio.vr5

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import kotlin.jvm.JvmStatic

class AllProfilesFragment : Fragment(), AddProfileOptionsBottomSheet.AddProfileOptionsListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var iButton: ImageView
    /**
     * Scoped to the host activity, so the instance outlives this fragment's view.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Built with the fragment, before any view exists; the method reference runs only on a click.
     */
    private val addProfileCardAdapter = AddProfileCardAdapter(::showAddProfileOptions)

    /**
     * The id of a tapped profile goes straight to the view model to open it.
     */
    private val profilesAdapter = ProfilesAdapter { profileId ->
        mainViewModel.openProfile(profileId)
    }

    companion object {
        private const val TAG_ADD_PROFILE_OPTIONS_BOTTOM_SHEET = "addProfileOptionsBottomSheet"

        @JvmStatic
        fun newInstance() = AllProfilesFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_profiles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpChildViews(view)
        // Registered after the views are set up and tied to the view lifecycle, so updates stop
        // when the view is destroyed.
        setUpViewModelObservers()
    }

    override fun onAddProfileByScanningQrSelected() {
        mainViewModel.addProfileByScanningQrCode()
    }

    override fun onAddProfileManuallySelected() {
        mainViewModel.addProfileManually()
    }

    private fun setUpChildViews(view: View) {
        recyclerView = view.findViewById(R.id.added_profiles_recycler_view)
        iButton = view.findViewById(R.id.home_all_profiles_toolbar_ibutton)

        view.findViewById<ExtendedFloatingActionButton>(R.id.added_profiles_button_swift_login)
            .setOnClickListener {
                mainViewModel.onSwiftLoginButtonClicked()
            }

        iButton.setOnClickListener {
            // A new dialog is built on every tap, with a transparent window background behind the
            // inflated layout.
            val dialog = Dialog(view.context)
            dialog.setContentView(R.layout.device_id_alert_layout)

            val copy: Button = dialog.findViewById(R.id.copy)
            val cancel: Button = dialog.findViewById(R.id.cancel)
            val title: TextView = dialog.findViewById(R.id.home_all_profiles_toolbar_ibutton_title)
            val content: TextView = dialog.findViewById(R.id.home_all_profiles_toolbar_ibutton_content)

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            title.setText(R.string.label_home_all_profiles_toolbar_ibutton_title)
            content.text = getDeviceId(view.context)

            copy.setOnClickListener {
                setDataToClipBoard(getDeviceId(view.context))
                dialog.dismiss()
            }

            cancel.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }

        // The order here is the on-screen order; ConcatAdapter keeps each child's positions and
        // view types apart.
        val concatAdapter = ConcatAdapter(
            HomeBannerAdapter(),
            addProfileCardAdapter,
            ProfileListHeaderAdapter(),
            profilesAdapter,
        )

        recyclerView.adapter = concatAdapter
    }

    private fun setUpViewModelObservers() {
        // Each emitted profile list is handed whole to profilesAdapter.
        mainViewModel.profiles.observe(viewLifecycleOwner, { profiles ->
            profilesAdapter.submitList(profiles)
        })
    }

    private fun showAddProfileOptions() {
        // Shown on childFragmentManager so the sheet's parentFragment is this fragment, which the
        // sheet requires as its listener.
        AddProfileOptionsBottomSheet.newInstance()
            .show(childFragmentManager, TAG_ADD_PROFILE_OPTIONS_BOTTOM_SHEET)
    }

    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    fun setDataToClipBoard(data:String) {
        // Requires the fragment to be attached to an activity when called.
        val clipBoard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", data)
        clipBoard.setPrimaryClip(clip)
    }


}
