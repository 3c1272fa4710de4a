/*
 * Defines the profile item and its list diffing. Rows match by id and are redrawn when any field
 * differs, and the item is Parcelable so the dialog can save its list.
 */
package io.alnelio.android.core.swiftlogin.ui.common

import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import kotlinx.parcelize.Parcelize

@Parcelize
data class SwiftLoginProfile(val id: Long, val name: String) : Parcelable

object SwiftLoginProfileDiffCallback : DiffUtil.ItemCallback<SwiftLoginProfile>() {
    override fun areItemsTheSame(oldItem: SwiftLoginProfile, newItem: SwiftLoginProfile) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: SwiftLoginProfile, newItem: SwiftLoginProfile) = oldItem == newItem
}
