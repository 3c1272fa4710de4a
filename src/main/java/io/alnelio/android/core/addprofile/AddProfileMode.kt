/*
 * Names the three ways a profile can be added, parcelable for Android.
 */
package io.alnelio.android.core.addprofile

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class AddProfileMode : Parcelable {
    QR_SCAN,
    MANUAL,
    DEEP_LINK
}
