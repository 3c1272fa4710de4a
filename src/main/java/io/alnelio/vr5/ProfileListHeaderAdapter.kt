/*
 * Supplies exactly one row, inflated from the header layout. Nothing is bound to it, so the header
 * stays static and the count stays 1 whatever the profile data holds.
 */
package io.alnelio.vr5

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ProfileListHeaderAdapter : RecyclerView.Adapter<ProfileListHeaderAdapter.ProfileListHeaderViewHolder>() {

    class ProfileListHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileListHeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_header_profile_list, parent, false)
        return ProfileListHeaderViewHolder(view)
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * Left empty because the header has no content that depends on position or data.
     */
    override fun onBindViewHolder(holder: ProfileListHeaderViewHolder, position: Int) {
    }
}
