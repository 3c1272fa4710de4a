package io.alnelio.vr5

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class ProfilesAdapter(
    private val onClick: (Long) -> Unit
) : ListAdapter<Profile, ProfilesAdapter.ProfileViewHolder>(ProfileDiffCallback) {

    /* ViewHolder for Profile, takes in the inflated view and the onClick behavior. */
    class ProfileViewHolder(
        itemView: View,
        val onClick: (Long) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private var currentProfile: Profile? = null

        private val iconTextView: TextView = itemView.findViewById(R.id.item_profile_card_text_view_icon)
        private val nameTextView: TextView = itemView.findViewById(R.id.item_profile_card_text_view_name)

        /**
         * Set once per holder and reads currentProfile at click time, so a recycled holder reports
         * the profile it shows now.
         */
        init {
            itemView.setOnClickListener {
                // A click before the first bind does nothing.
                currentProfile?.let {
                    onClick(it.id)
                }
            }
        }

        /* Bind profile initial and name. */
        fun bind(profile: Profile) {
            currentProfile = profile
            // The icon is the first character of the name, so "Grab" shows "G"; the name must not
            // be empty.
            iconTextView.text = profile.name[0].toString()
            nameTextView.text = profile.name
        }
    }

    /* Creates and inflates view and return ProfileViewHolder. */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_profile_card, parent, false)
        // Every holder shares the adapter's single onClick, which receives the profile id.
        return ProfileViewHolder(view, onClick)
    }

    /* Gets current profile and uses it to bind view. */
    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }
}
