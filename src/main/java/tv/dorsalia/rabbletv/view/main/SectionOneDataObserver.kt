/*
 * Whenever the observed adapter reports inserted items, scrolls the content list in the fragment's
 * sectionOne view to position zero; null views or layout manager skip it.
 */
package tv.dorsalia.rabbletv.view.main

import android.support.v7.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_home.*

import tv.dorsalia.rabbletv.R

class SectionOneDataObserver(val fragment : HomeFragment) : RecyclerView.AdapterDataObserver() {
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        super.onItemRangeInserted(positionStart, itemCount)

        fragment.sectionOne?.findViewById<RecyclerView>(R.id.content)?.layoutManager?.scrollToPosition(0)
    }
}
