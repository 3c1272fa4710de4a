package io.alnelio.android.core.swiftlogin.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.alnelio.android.core.R

/**
 * Shows profile names. Tapping a row passes that row's profile to onClick.
 */
class SwiftLoginProfilesAdapter(private val onClick: (SwiftLoginProfile) -> Unit) :
    ListAdapter<SwiftLoginProfile, SwiftLoginProfilesAdapter.SwiftLoginProfileViewHolder>(SwiftLoginProfileDiffCallback) {

    /* ViewHolder for Profile, takes in the inflated view and the onClick behavior. */
    class SwiftLoginProfileViewHolder(itemView: View, val onClick: (SwiftLoginProfile) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Null until bind runs, so a tap before binding does nothing.
         */
        private var currentProfile: SwiftLoginProfile? = null

        private val nameTextView: TextView = itemView.findViewById(R.id.item_select_swift_login_profile_text_view_name)

        init {
            itemView.setOnClickListener {
                currentProfile?.let {
                    onClick(it)
                }
            }
        }

        /* Stores the profile for click handling and shows its name. */
        fun bind(swiftLoginProfile: SwiftLoginProfile) {
            // Recycled holders are rebound here, so a click reports the profile now shown, not an
            // earlier one.
            currentProfile = swiftLoginProfile
            nameTextView.text = swiftLoginProfile.name
        }
    }

    /* Creates and inflates view and return SwiftLoginProfileViewHolder. */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwiftLoginProfileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_swift_login_profile, parent, false)
        // Every holder shares the adapter's single onClick.
        return SwiftLoginProfileViewHolder(view, onClick)
    }

    /* Gets current swiftLoginProfile and uses it to bind view. */
    override fun onBindViewHolder(holder: SwiftLoginProfileViewHolder, position: Int) {
        // Items come from the last list passed to submitList.
        val swiftLoginProfile = getItem(position)
        holder.bind(swiftLoginProfile)
    }
}
