/*
 * Defines the UI profile item and a DiffUtil callback that matches items by id and redraws them
 * when any field differs.
 */
package io.alnelio.vr5

import androidx.recyclerview.widget.DiffUtil

data class Profile(
    val id: Long,
    val name: String
)

object ProfileDiffCallback : DiffUtil.ItemCallback<Profile>() {
    override fun areItemsTheSame(oldItem: Profile, newItem: Profile) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Profile, newItem: Profile) = oldItem == newItem
}
