/*
 * Lists the add-profile flow's events: verifying, aborting, saving, and confirming that a profile
 * was saved.
 */
package io.alnelio.android.core.addprofile.ui

/**
 *  [VerifyProfile], [Abort], [SaveProfile], [ProfileSaved]
 *
 * */
internal sealed class AddProfileEvent {

    object VerifyProfile: AddProfileEvent()

    object Abort: AddProfileEvent()

    object SaveProfile: AddProfileEvent()

    object ProfileSaved: AddProfileEvent()

}
