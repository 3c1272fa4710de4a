/*
 * Supplies the pager with one fragment per Page, built from the list entry at the requested
 * position, so page count and order follow pagerList.
 */
package io.alnelio.vr5

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.util.ArrayList

class onBoardingScreenAdapter(activity: FragmentActivity, private val pagerList: ArrayList<Page>) :
    FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        return pagerList.size
    }

    override fun createFragment(position: Int): Fragment {
        val page = pagerList[position]
        return onBoardingFragment(page)
    }
}
