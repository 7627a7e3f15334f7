/*
 * Finishes the place lookup when the id from a deep link matched no document, by treating that id
 * as a place slug. The first place from the one-result query opens the same way the id lookup
 * does, with its parent stack and the original offer and event ids, and then the splash finishes.
 * An empty result opens the main screen and leaves the splash in place.
 */
package tv.dorsalia.rabbletv.view.splash

import android.content.Intent
import android.support.v4.app.TaskStackBuilder

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity

internal class SlugQuerySuccessListener(
        private val placeListener: PlaceSuccessListener) : OnSuccessListener<Any> {

    override fun onSuccess(result: Any?) {
        val snapshot = result as QuerySnapshot?
        if (snapshot != null && !snapshot.isEmpty) {
            // The query is limited to one result, so this list holds at most one place; if two
            // places share a slug, whichever one the query returns is used.
            val placeList = snapshot.toObjects(Place::class.java)
            Timber.d("starting place activity")
            if (placeList.size > 0) {
                val place = placeList[0]
                val intent = Place2Activity.newIntent(placeListener.activity, place, null,
                        null, placeListener.offerId, placeListener.eventId)
                intent.flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                val stackBuilder = TaskStackBuilder.create(placeListener.activity)
                stackBuilder.addParentStack(Place2Activity::class.java)
                stackBuilder.addNextIntent(intent)
                stackBuilder.startActivities()
                placeListener.activity.finish()
                return
            }
            Timber.d("starting main1")
            placeListener.activity.startActivity(NavActivity.newIntent(placeListener.activity))
            return
        }
        Timber.d("starting main2")
        placeListener.activity.startActivity(NavActivity.newIntent(placeListener.activity))
    }
}
