/*
 * A touch listener that makes one view draggable sideways, keeping the down position between
 * events and deciding on release whether to animate the view out or back.
 */
package tv.dorsalia.rabbletv.view.controls

import android.view.MotionEvent
import android.view.View

/**
 * The view follows a horizontal drag. Let go past a third of its width, it slides out and
 * onDismiss runs; otherwise it slides back. No token is used, so callbacks always get null.
 */
class SwipeDismissTouchListener(private val view: View, private val callbacks: DismissCallbacks) : View.OnTouchListener {

    private var downX = 0f

    interface DismissCallbacks {
        fun canDismiss(token: Any?): Boolean
        fun onDismiss(view: View, token: Any?)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // rawX is screen-relative, so moving the view does not shift the measurement. The value is
        // computed for every event but only used on move and release.
        val deltaX = event.rawX - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.rawX
            MotionEvent.ACTION_MOVE -> view.translationX = deltaX
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a real release can dismiss; a cancel always slides back. For a view 300 px
                // wide the limit is 300 / 3 = 100 in integer division, so a 120 px drag dismisses
                // if canDismiss agrees.
                if (event.actionMasked == MotionEvent.ACTION_UP && Math.abs(deltaX) > view.width / 3 && callbacks.canDismiss(null)) {
                    // The view slides a full width in the drag's direction while fading, and
                    // onDismiss runs only after the animation ends.
                    view.animate().translationX(Math.signum(deltaX) * view.width).alpha(0f)
                            .withEndAction { callbacks.onDismiss(view, null) }
                } else {
                    // Alpha is left alone here; only the offset returns to 0.
                    view.animate().translationX(0f)
                }
            }
        }
        // Every event is consumed so the view keeps getting the moves and the release of the
        // gesture.
        return true
    }
}
