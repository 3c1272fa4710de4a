/*
 * Defines the role item and its list diffing. Roles match by rolePublicId, and the content check
 * compares all three fields through the data class equals.
 */
package io.alnelio.android.core.swiftlogin.ui.common

import androidx.recyclerview.widget.DiffUtil

data class SwiftLoginRole(val rolename: String, val rolePublicId: String, val rolePrivateKey: String)

object SwiftLoginRoleDiffCallback : DiffUtil.ItemCallback<SwiftLoginRole>() {
    override fun areItemsTheSame(oldItem: SwiftLoginRole, newItem: SwiftLoginRole) = oldItem.rolePublicId == newItem.rolePublicId
    override fun areContentsTheSame(oldItem: SwiftLoginRole, newItem: SwiftLoginRole) = oldItem == newItem
}
