/*
 * Row model for a temporary profile, with a DiffUtil callback for list diffing. Rows sharing a
 * publicId count as the same item, and they rebind only when any field differs.
 */
package io.alnelio.android.core.viewprofile.ui

import androidx.recyclerview.widget.DiffUtil

data class tempProfile(val Hostname: String, val publicId: String, val isTemporary: String,val createdAt:String,val deactivatedAt: String?, val isActive:Boolean)

object ProfielDiffCallback : DiffUtil.ItemCallback<tempProfile>() {
    override fun areItemsTheSame(oldItem: tempProfile, newItem: tempProfile) = oldItem.publicId == newItem.publicId
    override fun areContentsTheSame(oldItem: tempProfile, newItem: tempProfile) = oldItem == newItem
}
