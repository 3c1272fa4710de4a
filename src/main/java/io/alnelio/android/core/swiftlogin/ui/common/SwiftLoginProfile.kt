package io.alnelio.android.core.swiftlogin.ui.common

import androidx.recyclerview.widget.DiffUtil

/**
 * As a data class, equality compares both id and name.
 */
data class SwiftLoginProfile(val id: Long, val name: String)

object SwiftLoginProfileDiffCallback : DiffUtil.ItemCallback<SwiftLoginProfile>() {
    override fun areItemsTheSame(oldItem: SwiftLoginProfile, newItem: SwiftLoginProfile) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: SwiftLoginProfile, newItem: SwiftLoginProfile) = oldItem == newItem
}
