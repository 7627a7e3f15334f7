/*
 * Drives paging for a vertical list through three counters kept across scroll events: the page
 * number, the item count seen at the last request, and a loading flag. The subclass fetches in
 * onLoadMore and appends rows, and a later scroll that sees the larger count clears the flag.
 */
package tv.dorsalia.rabbletv.view.controls

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page once the last visible row comes within VISIBLE_THRESHOLD rows of the end,
 * and then waits until the list grows before asking again. A list that shrinks, such as a new
 * search, starts again from page 0.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var currentPage = 0
    private var previousTotalItemCount = 0
    /**
     * This starts true so the first scroll that sees any rows records their count instead of
     * requesting a page.
     */
    private var loading = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        // A count below the recorded one means the list was replaced, so the counters restart
        // before the checks below.
        if (totalItemCount < previousTotalItemCount) {
            resetState()
        }
        // The list grew since the last request, so that page has arrived and another may be asked
        // for.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        // With 20 rows and the last visible at position 15, 15 + 5 = 20 is not above 20, so
        // nothing loads. At position 16, 21 > 20 and page 1 is requested.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++
            loading = true
            // totalItemCount here is the size before the new page is appended.
            onLoadMore(currentPage, totalItemCount, view)
        }
    }

    fun resetState() {
        currentPage = 0
        previousTotalItemCount = 0
        loading = true
    }

    /**
     * page counts the requests since the last reset, starting at 1.
     */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
