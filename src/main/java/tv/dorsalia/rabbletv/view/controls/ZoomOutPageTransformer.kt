package tv.dorsalia.rabbletv.view.controls

import android.support.v4.view.ViewPager
import android.view.View

/**
 * Pages within one page-width of centre shrink toward MIN_SCALE and fade toward MIN_ALPHA. Pages
 * further away are hidden.
 */
class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height

        if (position < -1.0f) { // [-Infinity,-1)
            view.alpha = 0f

        } else if (position <= 1.0f) { // [-1,1]

            // Modify the default slide transition to shrink the page as well
            val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position))
            // At position 0.5, scaleFactor is 0.5, so a 200px-tall page gets a vertMargin of 50.
            val vertMargin = pageHeight * (1 - scaleFactor) / 2
            val horzMargin = pageWidth * (1 - scaleFactor) / 2

            if (position < 0) {
                // This pulls the shrunken page back toward the centre, narrowing the gap the
                // scaling leaves.
                view.translationX = horzMargin - vertMargin / 2

            } else {
                view.translationX = -horzMargin + vertMargin / 2
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.scaleX = scaleFactor
            view.scaleY = scaleFactor

            // Fade the page relative to its size.
            view.alpha = MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.alpha = 0f
        }
    }

    companion object {

        /**
         * These are mutable and shared by every instance. MIN_SCALE must stay below 1, or the
         * alpha formula divides by zero.
         */
        var MIN_SCALE = 0.3f
        var MIN_ALPHA = 0.5f
    }
}
