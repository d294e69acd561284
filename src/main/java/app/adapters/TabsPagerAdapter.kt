/*
 * Pages a fixed list of destinations in a ViewPager2, building each page's fragment from its
 * destination. It can be hosted by either an activity or a fragment.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.enums2.Destination

class TabsPagerAdapter : FragmentStateAdapter {
    private val tabs: List<Destination>

    constructor(activity: FragmentActivity, tabs: List<Destination>) : super(activity) { this.tabs = tabs }

    constructor(fragment: Fragment, tabs: List<Destination>) : super(fragment) { this.tabs = tabs }

    override fun createFragment(position: Int): Fragment {
        // The position indexes the tabs list directly, so pages follow the list's order.
        return Destination.fragmentFor(tabs[position])
    }

    override fun getItemCount(): Int {
        return tabs.size
    }
}
