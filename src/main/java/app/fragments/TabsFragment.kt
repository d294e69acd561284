/*
 * Hosts a swipeable pager of destination tabs with a tab strip, and hides the bottom navigation
 * while shown. create stores the destination names in the arguments, and onCreateView reads them
 * back into tabs. onViewCreated then feeds that same list to both the pager adapter and the tab
 * titles, so pages and titles stay in the same order.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import app.adapters.TabsPagerAdapter
import app.enums2.Destination
import app.resids.AppResources
import com.alvira.datingapp.views.ViewSettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class TabsFragment : ViewSettingsFragment() {
    /**
     * Resolved in the current view through requireView(), so it works only while the view exists;
     * touching it earlier throws IllegalStateException.
     */
    private val viewPager get() = requireView().findViewById<ViewPager2>(AppResources.ViewIds.viewPager)
    private val tabLayout get() = requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout)
    private val bottomNav get() = requireView().findViewById<BottomNavigationView>(AppResources.ViewIds.bottomNavigation)

    private var tabs: List<Destination> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(AppResources.LayoutIds.fragmentTabs, container, false)
        // Must run before onViewCreated, which builds the adapter and the titles from tabs.
        tabs = readTabs(arguments)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayout.visibility = View.VISIBLE
        bottomNav.visibility = View.GONE

        viewPager.adapter = TabsPagerAdapter(this, tabs)

        // Titles index the same list the adapter was given, so position n labels the page for
        // tabs[n].
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
            tab.setText(getString(Destination.getTitleRes(tabs[position])))
        }.attach()
    }

    companion object Args {
        private const val TABS_KEY = "tabs"

        fun create(vararg tabs: Destination): TabsFragment {
            val fragment = TabsFragment()

            // Enum names are stored: for example, two destinations become a two-element list of
            // their names, in call order.
            val args = Bundle()
            // Tabs are kept in the arguments so they survive fragment recreation
            args.putStringArrayList(TABS_KEY, arrayListOf(*tabs.map { t -> t.name }.toTypedArray()))

            fragment.arguments = args
            return fragment
        }

        fun readTabs(bundle: Bundle?): List<Destination> {
            val result = arrayListOf<Destination>()

            if (bundle != null) {
                val names = bundle.getStringArrayList(TABS_KEY)
                // A missing bundle or key yields an empty list, which gives a pager with no pages.
                for (name in names ?: emptyList()) {
                    // Throws IllegalArgumentException if a stored name is not a Destination
                    // constant.
                    val value = Destination.valueOf(name)
                    result.add(value)
                }
            }

            return result
        }
    }
}
