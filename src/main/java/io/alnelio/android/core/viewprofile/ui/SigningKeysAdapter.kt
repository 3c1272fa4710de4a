/*
 * Shows signing keys as rows that hold the key id and a delete icon, and reuses rows through the
 * list adapter's diffing. Each holder wires its delete icon once, when it is created. After that
 * it reads whichever key bind stored last, so a tap on the icon passes that key's keyId to the
 * onClick callback the owner gave the adapter.
 */
package io.alnelio.android.core.viewprofile.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.alnelio.android.core.R

class SigningKeysAdapter (private val onClick : (String) -> Unit) :
    androidx.recyclerview.widget.ListAdapter<keys, SigningKeysAdapter.ExampleViewHolder>(keysDiffCallback) {


    class ExampleViewHolder(itemView: View, val onClick: (String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        var itemTextView: TextView
        /**
         * Set by bind and read by the click listener, so a recycled holder reports the key it
         * shows now. It stays null until the first bind, and a tap before then does nothing.
         */
        private var currentKey: keys? = null
        private val deleteIcon: ImageView

        init {
            deleteIcon = itemView.findViewById(R.id.item_signing_key_card_delete_icon)
            itemTextView = itemView.findViewById(R.id.item_signing_key_card_text_view)

            deleteIcon.setOnClickListener {
                currentKey?.let {
                    onClick(it.keyId)
                }
            }
        }

        fun bind(key: keys) {
            currentKey = key
            itemTextView.text = key.keyId
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExampleViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_sigining_key_id,
            parent, false
        )
        return ExampleViewHolder(itemView,onClick)
    }

    override fun onBindViewHolder(holder: ExampleViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bind(currentItem)
    }
}
