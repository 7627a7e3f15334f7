/*
 * Routes the splash screen from an event document fetched for a data-URI deep link. An event with
 * a place loads that place with no offer id and the event id, an event without one opens the main
 * screen, and a missing document does nothing.
 */
package tv.dorsalia.rabbletv.view.splash

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.view.main.NavActivity

internal class EventSuccessListener(
        private val activity: SplashActivity,
        private val eventId: String?) : OnSuccessListener<Any> {

    override fun onSuccess(documentSnapshot: Any?) {
        // Registered on a document read, so the untyped result is cast back to a nullable
        // snapshot.
        val snap = documentSnapshot as DocumentSnapshot?
        Timber.d("url -- tried to fetch event...")
        if (snap != null && snap.exists()) {
            Timber.d("setting place by event")
            val event = snap.toObject(Event::class.java)
            val placeId = event?.place?.id

            if (placeId == null) {
                Timber.d("Starting main")
                activity.startActivity(NavActivity.newIntent(activity))
                return
            }
            Timber.d("gotoPlace")
            activity.loadPlace(placeId, null, eventId)
        }
    }
}
