/*
 * Small display helpers that convert dp to pixels and report the full screen size and the status
 * bar height, each read from the given context's resources or window service.
 */
package tv.dorsalia.rabbletv.utils

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

object UIUtils {

    /**
     * Rounds to the nearest pixel, e.g. 16dp at density 3 gives 48px. Fragments pass their
     * nullable context; it must be attached here.
     */
    fun dpToPx(context: Context?, dp: Int): Int {
        return Math.round(dp * context!!.resources.displayMetrics.density)
    }

    /**
     * The whole display in pixels, system bars included.
     */
    fun getRealScreenSize(context: Context): Point {
        // getRealSize fills this Point in place instead of returning a new one.
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        return size
    }

    /**
     * 0 when the platform defines no status bar height.
     */
    fun getStatusBarHeight(context: Context?): Int {
        // A null context throws here, so fragments must call this only while attached.
        val resources = context!!.resources
        // The lookup is by name in the platform's own resources, and getIdentifier returns 0 when
        // the resource does not exist.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
