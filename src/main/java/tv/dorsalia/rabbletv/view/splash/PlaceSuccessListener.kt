/*
 * Opens the place screen once a place document has been read by id, and falls back to a slug
 * lookup when no such document exists. A found place is shown on top of its declared parent
 * activities in a new task stack, and then the splash finishes. A document that maps to no place
 * opens the main screen instead. The fields are internal so that SlugQuerySuccessListener can
 * reuse the same activity, offer id, event id and database.
 */
package tv.dorsalia.rabbletv.view.splash

import android.content.Intent
import android.support.v4.app.TaskStackBuilder

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity

internal class PlaceSuccessListener(
        internal val activity: SplashActivity,
        internal val offerId: String?,
        internal val eventId: String?,
        internal val db: FirebaseFirestore,
        internal val placeId: String?) : OnSuccessListener<Any> {

    override fun onSuccess(result: Any?) {
        val doc = result as DocumentSnapshot?
        if (doc != null && doc.exists()) {
            val place = doc.toObject(Place::class.java)
            Timber.d("starting place activity")
            if (place != null) {
                val intent = Place2Activity.newIntent(activity, place, null,
                        null, offerId, eventId)
                // addParentStack adds the parent activities declared for the place screen, so Back
                // from it leads there rather than to the finished splash.
                intent.flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                val stackBuilder = TaskStackBuilder.create(activity)
                stackBuilder.addParentStack(Place2Activity::class.java)
                stackBuilder.addNextIntent(intent)
                stackBuilder.startActivities()
                activity.finish()
                return
            }
            Timber.d("starting main")
            activity.startActivity(NavActivity.newIntent(activity))
            return
        }

        // Not found by id: look the place up by its slug.
        Timber.d("cant find place with id - what ab slug...")
        db.collection("places")
                .whereEqualTo("slug", placeId)
                .limit(1)
                .get()
                .addOnSuccessListener(SlugQuerySuccessListener(this))
    }
}
