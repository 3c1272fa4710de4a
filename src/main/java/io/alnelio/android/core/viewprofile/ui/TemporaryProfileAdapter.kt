/*
 * Lists temporary profiles. Each row shows the host name, creation and expiry times turned from
 * UTC timestamps into device-local text, and a switch that mirrors isActive. bind fills every view
 * from the profile, colours the expiry text and the switch by the active state, and rewires the
 * switch so that only a user's flip reaches onToggle, with the profile and its new state. The
 * adapter never changes a profile itself, and the switch stays as the user left it until the row
 * is bound again.
 */
package io.alnelio.android.core.viewprofile.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import io.alnelio.android.core.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TemporaryProfileAdapter(private val onToggle: (tempProfile, Boolean) -> Unit) :
    androidx.recyclerview.widget.ListAdapter<tempProfile, TemporaryProfileAdapter.ExampleViewHolder>(ProfielDiffCallback){

    class ExampleViewHolder(itemView: View, val onToggle: (tempProfile, Boolean) -> Unit) : RecyclerView.ViewHolder(itemView) {
        var itemTextView: TextView
        val toggleBtn: SwitchCompat
        val createdAt: TextView
        val deActivateAt: TextView

        /**
         * Set by bind and read by the switch listener, so a recycled row reports the profile it
         * currently shows.
         */
        private var currentProfile: tempProfile? = null
        init {
            itemTextView = itemView.findViewById(R.id.temporary_profile_card_text_view)
            toggleBtn = itemView.findViewById(R.id.temporary_profile_toggle_button)
            createdAt = itemView.findViewById(R.id.temporary_profile_card_created_at_text_view)
            deActivateAt = itemView.findViewById(R.id.temporary_profile_card_deactivate_at_text_view)
        }
        fun bind(temprofile: tempProfile) {
            currentProfile = temprofile
            // An empty host name shows a placeholder instead of a blank row.
            if(currentProfile?.Hostname == "") itemTextView.text = "Host Name Unavailable"
            else itemTextView.text = currentProfile?.Hostname

            // A missing creation time shows a placeholder, and a missing deactivation time means
            // the profile never expires; present values go through convertToLocalTimeCompat.
            val createdAtTime: String = currentProfile?.createdAt?.let {
                convertToLocalTimeCompat(
                    it
                )
            } ?:  " Time Not Available"
            val deactivatedAtTime: String = currentProfile?.deactivatedAt?.let {
                convertToLocalTimeCompat(
                    it
                )
            } ?:  "Never Expires"

            createdAt.text = "Created: $createdAtTime"
            deActivateAt.text = "Expires: $deactivatedAtTime"

            // Both branches set the text colour and both tints, so a recycled row never keeps the
            // colours of the profile it showed before.
            if (currentProfile!!.isActive) {
                // Green text color
                deActivateAt.setTextColor(Color.parseColor("#388E3C"))
                // Toggle tints
                toggleBtn.thumbTintList = ColorStateList.valueOf(Color.parseColor("#4CC2D7"))
                toggleBtn.trackTintList = ColorStateList.valueOf(Color.parseColor("#DFF6FB"))
            } else {
                // Red text color
                deActivateAt.setTextColor(Color.parseColor("#D32F2F"))
                // Toggle tints for inactive state
                toggleBtn.thumbTintList = ColorStateList.valueOf(Color.parseColor("#DFF6F3"))
                toggleBtn.trackTintList = ColorStateList.valueOf(Color.parseColor("#F0F0F0"))
            }


            // Detach the previous listener so setting the state does not report a toggle
            toggleBtn.setOnCheckedChangeListener(null)
            toggleBtn.isChecked = currentProfile!!.isActive
            // Both states call onToggle the same way, with the bound profile and the new checked
            // state.
            toggleBtn.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) currentProfile?.let { onToggle(it, isChecked) }
                else currentProfile?.let { onToggle(it, isChecked) }
            }

        }

        @SuppressLint("NewApi")
        fun convertToLocalTimeCompat(timestamp: String): String {
            // Remove any fraction of a second, which the shown time leaves out and which may be
            // missing (e.g. "2025-03-01T09:30:00Z")
            val trimmedTimestamp = timestamp.take(19) // Keep only up to seconds
            // Timestamps are read as UTC and written in the device's zone, so 09:30:00 in the
            // input shows as 11:30:00 on a device at UTC+2.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")

            val date: Date? = inputFormat.parse(trimmedTimestamp)

            if (date == null) {
                return "Invalid date"
            }
            // Day comes before month, and the time uses a 24-hour clock.
            val outputFormat = SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.getDefault())
            outputFormat.timeZone = TimeZone.getDefault()

            return outputFormat.format(date)
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExampleViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_temporary_profile,
            parent, false
        )
        return ExampleViewHolder(itemView,onToggle)
    }

    override fun onBindViewHolder(holder: ExampleViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bind(currentItem)
    }
}
