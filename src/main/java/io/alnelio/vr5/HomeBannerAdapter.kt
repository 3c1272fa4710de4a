/*
 * Shows one static banner row inflated from a layout. Nothing is bound, so the view holder only
 * wraps the inflated view.
 */
package io.alnelio.vr5

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class HomeBannerAdapter : RecyclerView.Adapter<HomeBannerAdapter.HomeBannerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeBannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_banner, parent, false)

        return HomeBannerViewHolder(view)
    }

    @Override
    override fun getItemCount(): Int = 1

    @Override
    override fun onBindViewHolder(holder: HomeBannerViewHolder, position: Int) {
        // no-op
    }

    class HomeBannerViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
