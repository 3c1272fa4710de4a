/*
 * Holds a key id with its public key, plus a DiffUtil callback that matches items by keyId and
 * compares contents by data-class equality.
 */
package io.alnelio.android.core.viewprofile.ui

import androidx.recyclerview.widget.DiffUtil

data class keys(val keyId: String, val publicKey:String)

object keysDiffCallback : DiffUtil.ItemCallback<keys>() {
    override fun areItemsTheSame(oldItem: keys, newItem: keys) = oldItem.keyId == newItem.keyId
    override fun areContentsTheSame(oldItem: keys, newItem: keys) = oldItem == newItem
}
