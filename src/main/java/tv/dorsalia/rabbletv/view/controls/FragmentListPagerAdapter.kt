/*
 * Pager adapter over a list of fragment pages. As a FragmentPagerAdapter it keeps each fragment it
 * has created in the FragmentManager instead of dropping it when the page goes off-screen.
 */
package tv.dorsalia.rabbletv.view.controls

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pages are shown in the order they are added. All adds must happen before the adapter is set on
 * its pager.
 */
class FragmentListPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments = mutableListOf<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    /**
     * position follows the order of addFragment calls, and a position past the last add throws.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
