/*
 * Item decoration that spaces the items of a horizontal RecyclerView evenly by setting left and
 * right offsets per item.
 */
package tv.dorsalia.rabbletv.view.controls

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * For a horizontal list: space before every item and after the last, so n items get n + 1 equal
 * gaps.
 */
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space
        // With 3 items and space 8, every item gets 8 on its left and position 2 also gets 8 on
        // its right, giving 4 gaps of 8.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.right = space
        }
    }
}
