/*
 * Backs a tabbed ViewPager with a list of fragments that grows through addFragment, with an
 * optional title stored beside each one. As a FragmentStatePagerAdapter it may destroy off-screen
 * fragments and keep only their saved state.
 */
package tv.dorsalia.rabbletv.view.controls

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

/**
 * A fragment list whose titles label the tabs of a TabLayout set up with its pager. With
 * showTitles false, or a page added without a title, the tab has no text.
 */
class DynFragmentListPagerAdapter(fm: FragmentManager, private val showTitles: Boolean) : FragmentStatePagerAdapter(fm) {

    private val fragments = mutableListOf<Fragment>()
    /**
     * This list stays index-aligned with fragments because addFragment appends to both, so
     * titles[i] labels fragments[i].
     */
    private val titles = mutableListOf<CharSequence?>()

    fun addFragment(fragment: Fragment, title: CharSequence? = null) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * Titles are stored even when showTitles is false; only this read is suppressed.
     */
    override fun getPageTitle(position: Int): CharSequence? = if (showTitles) titles[position] else null
}
