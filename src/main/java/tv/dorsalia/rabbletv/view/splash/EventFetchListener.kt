/*
 * Routes the splash screen from one event document read for a deep link. When the event names a
 * place, that place's id replaces the one given at construction and the splash activity loads the
 * place with the given offer and event ids. An event without a place opens the main screen.
 */
package tv.dorsalia.rabbletv.view.splash

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.view.main.NavActivity

internal class EventFetchListener(
        private val activity: SplashActivity,
        private var placeId: String?,
        private val offerId: String?,
        private val eventId: String?) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(task: Task<DocumentSnapshot>) {
        Timber.d("url -- tried to fetch event...")
        // When the event document does not exist or cannot be read, nothing navigates and the
        // splash stays.
        if (task.isSuccessful && task.result.exists()) {
            Timber.d("setting place by event")
            val event = task.result.toObject(Event::class.java)
            // Reads the id from the event's place field; a missing place, or a document that maps
            // to null, gives null here.
            placeId = event?.place?.id
            if (placeId == null) {
                Timber.d("Starting main")
                activity.startActivity(NavActivity.newIntent(activity))
                return
            }
            Timber.d("gotoPlace")
            activity.loadPlace(placeId!!, offerId, eventId)
        }
    }
}
