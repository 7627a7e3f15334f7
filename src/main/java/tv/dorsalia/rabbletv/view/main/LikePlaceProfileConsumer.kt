/*
 * Starts the like chain for one place. Given the current profile, it queries the takes marked as a
 * like for this place by this fan and passes the results to LikeTakesQueryListener. Later links in
 * the chain read activity, place and rank. The registration lets the listener stop the query.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.firebase.firestore.ListenerRegistration

import io.reactivex.functions.Consumer

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile

class LikePlaceProfileConsumer(internal val activity: MainActivity, internal val place: Place,
                               internal val rank: Int?) : Consumer<Any> {
    internal var registration: ListenerRegistration? = null

    override fun accept(o: Any?) {
        val profile = o as Profile?
        if (profile != null) {
            Timber.d("profile not null for like")
            val getTakes = activity.db.collection("takes").whereEqualTo("like", true)
                    .whereEqualTo("place.id", place.id)
            // A profile with no uid throws here, before any query is attached.
            val uid = profile.uid!!
            registration = getTakes.whereEqualTo("fan.uid", uid)
                    .addSnapshotListener(LikeTakesQueryListener(this, profile))
        }
        else {
            // A null profile ends the chain: nothing is liked and the user sees no message.
            Timber.d("profile null for like")
        }
    }
}
