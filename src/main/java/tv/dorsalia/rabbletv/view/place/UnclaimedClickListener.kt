/*
 * Forwards taps on the TV schedule zero-state link to the host's onUnclaimedClicked, through the
 * fragment held by EventsSnapshotListener.
 */
package tv.dorsalia.rabbletv.view.place

import android.view.View
import timber.log.Timber

class UnclaimedClickListener(private val eventsListener: EventsSnapshotListener): View.OnClickListener {
    override fun onClick(clicked: View?) {
        Timber.d("clicked whats up zero")
        eventsListener.fragment.listener?.onUnclaimedClicked()

    }
}
