/*
 * Shows a bottom sheet that plays a Lottie animation once it appears and passes a button tap on to
 * the host activity. The host must implement AddProfileSuccessBottomSheetListener, or attaching
 * throws. The sheet keeps that reference only between onAttach and onDetach. Back presses, outside
 * touches and dragging are all turned off, so the sheet cannot be swiped or tapped away.
 */
package io.alnelio.android.core.addprofile.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.alnelio.android.core.R

internal class AddProfileSuccessBottomSheet: BottomSheetDialogFragment() {

  companion object {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of [AddProfileSuccessBottomSheet].
     * */

    fun newInstance() = AddProfileSuccessBottomSheet()
  }


  /**
   * The host activity implements this and is told when the user taps the success button.
   */
  internal interface AddProfileSuccessBottomSheetListener {
    fun onAddProfileSuccessAccepted()
  }

  private var listener: AddProfileSuccessBottomSheetListener? = null

  private lateinit var profileAddedAnimationView: LottieAnimationView

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Throws ClassCastException when the host does not implement the listener, so a wrong host
    // fails as soon as the sheet attaches.
    listener = if (context is AddProfileSuccessBottomSheetListener) {
      context
    } else {
      throw ClassCastException("$context must implement AddProfileSuccessBottomSheetListener")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Back presses and outside touches no longer dismiss the sheet.
    isCancelable = false
  }

  @SuppressLint("InflateParams")
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(
      R.layout.bottom_sheet_add_profile_success,
      container,
      false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setUpChildViews(view)
    (requireDialog() as BottomSheetDialog).let {
      it.setDismissWithAnimation(true)
      // With dragging also off, the sheet cannot be swiped away either.
      it.behavior.isDraggable = false
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    // This runs when the dialog is shown, which is after onViewCreated has assigned
    // profileAddedAnimationView, so the lateinit field is set by then.
    dialog.setOnShowListener {
      profileAddedAnimationView.playAnimation()
    }
    return dialog
  }

  override fun onDetach() {
    // Clearing the reference stops the sheet from calling a detached activity. The ?. call on tap
    // skips the callback while it is null.
    listener = null
    super.onDetach()
  }

  private fun setUpChildViews(view: View) {
    profileAddedAnimationView = view.findViewById(R.id.add_profile_success_animation_view)
    // Turns on Lottie's merge-path support on KitKat and above.
    profileAddedAnimationView.enableMergePathsForKitKatAndAbove(true)
    view.findViewById<Button>(R.id.add_profile_success_button)
      .setOnClickListener {
        listener?.onAddProfileSuccessAccepted()
      }
  }
}
