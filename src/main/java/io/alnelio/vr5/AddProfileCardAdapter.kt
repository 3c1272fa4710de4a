/*
 * Supplies one clickable card to a RecyclerView. The click callback given to the constructor is
 * handed to each view holder, which wires it to the card in its init block, so binding has nothing
 * left to do.
 */
package io.alnelio.vr5

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class AddProfileCardAdapter(
    private val onClick: () -> Unit
) : RecyclerView.Adapter<AddProfileCardAdapter.AddProfileCardViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AddProfileCardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_add_profile_card, parent, false)

        return AddProfileCardViewHolder(view, onClick)
    }

    @Override
    override fun getItemCount(): Int = 1

    @Override
    override fun onBindViewHolder(
        holder: AddProfileCardViewHolder,
        position: Int
    ) {
        // no-op
    }

    class AddProfileCardViewHolder(
        itemView: View,
        val onClick: () -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val addProfileCard: CardView =
            itemView.findViewById(R.id.item_home_add_profile_card_add_button)

        init {
            addProfileCard.setOnClickListener { onClick() }
        }
    }
}
