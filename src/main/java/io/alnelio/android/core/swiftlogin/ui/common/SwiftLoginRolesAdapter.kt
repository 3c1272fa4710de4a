/*
 * Shows the roles as a list of buttons and reports the tapped role through the adapter's onClick
 * callback. Each holder gets the same callback. On bind it stores the role and shows its rolename
 * on the button. Holders are reused, so the listener is set once and sends whichever role was
 * bound last.
 */
package io.alnelio.android.core.swiftlogin.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.alnelio.android.core.R

/**
 * The adapter that lists the Swift Login roles the user can pick from
 */
class SwiftLoginRolesAdapter(private val onClick: (SwiftLoginRole) -> Unit) : ListAdapter<SwiftLoginRole,
        SwiftLoginRolesAdapter.SwiftLoginRoleViewHolder>(SwiftLoginRoleDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): SwiftLoginRolesAdapter.SwiftLoginRoleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_swift_login_role,
                parent,
                false)
        return SwiftLoginRoleViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: SwiftLoginRolesAdapter.SwiftLoginRoleViewHolder, position: Int) {
        val swiftLoginRole = getItem(position)
        holder.bind(swiftLoginRole)
    }

    class SwiftLoginRoleViewHolder(itemView: View,
                                   val onClick: (SwiftLoginRole) -> Unit) : RecyclerView.ViewHolder(itemView) {

        private var currentRole: SwiftLoginRole? = null
        private val selectRoleButton: Button = itemView.findViewById(R.id.select_swift_login_role_button)

        init {
            selectRoleButton.setOnClickListener {
                // currentRole is null until the first bind, so a tap before binding sends nothing.
                currentRole?.let {
                    onClick(it)
                }
            }
        }

        fun bind(swiftLoginRole: SwiftLoginRole) {
            this.currentRole = swiftLoginRole
            selectRoleButton.text = swiftLoginRole.rolename
        }
    }
}
