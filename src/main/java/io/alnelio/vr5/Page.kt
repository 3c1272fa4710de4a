/*
 * Parcelable record of a page's title, description and Int image, storable in a Bundle.
 */
package io.alnelio.vr5

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Page(val title: String, val textDescription: String, val image: Int) : Parcelable
