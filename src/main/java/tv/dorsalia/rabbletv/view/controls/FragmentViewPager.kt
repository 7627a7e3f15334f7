/*
 * A ViewPager with a flag read on every touch, so the flag can be flipped at any time and takes
 * effect on the next gesture.
 */
package tv.dorsalia.rabbletv.view.controls

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager whose swiping can be turned off, so pages then change only through setCurrentItem.
 */
class FragmentViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /**
     * A plain field, so the setter below is the only setSwipePagingEnabled on the class.
     */
    @JvmField
    var swipePagingEnabled = true

    fun setSwipePagingEnabled(enabled: Boolean) {
        swipePagingEnabled = enabled
    }

    /**
     * When swiping is disabled, false is returned without calling super, so the pager never starts
     * a drag.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean = swipePagingEnabled && super.onTouchEvent(ev)

    /**
     * Not intercepting leaves touches to the child views while swiping is disabled.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = swipePagingEnabled && super.onInterceptTouchEvent(ev)
}
