/*
 * Receives the result of creating a like and tells the user. It reaches the activity, place and
 * rank by walking back up the listener chain: TeamsQueryListener, then FanTeamsConsumer, then
 * LikeTakesQueryListener, then LikePlaceProfileConsumer. On success it may reset the places
 * fragment and schedule a restart, and it then marks the place liked.
 */
package tv.dorsalia.rabbletv.view.main

import android.os.Handler
import android.widget.Toast

import io.reactivex.functions.Consumer

import timber.log.Timber

class CreateLikeResultConsumer(internal val teamsListener: TeamsQueryListener) : Consumer<Any> {
    override fun accept(o: Any?) {
        // A null result and a false result both count as failure and show the problem toast.
        val result = o as Boolean?
        val likeConsumer = teamsListener.fanTeams.takesListener.likeConsumer
        val activity = likeConsumer.activity
        val place = likeConsumer.place
        if (result != null && result) {
            Timber.d("really creating like")
            Toast.makeText(activity, String.format("Liked %s", place.name), Toast.LENGTH_SHORT).show()
            // A like made right after login restarts the activity
            if (activity.likeFromLogin) {
                activity.likeFromLogin = false
                activity.placesFragment?.reset()
                // likeFromLogin is cleared first so this happens once. RestartActivityRunnable
                // runs 500 ms later on this thread's looper.
                Handler().postDelayed(RestartActivityRunnable(this), 500)
            }
            if (activity.placesFragment != null) {
                activity.placesFragment?.likedPlace(likeConsumer.rank)
            }
        }
        else {
            Toast.makeText(activity, String.format("Problem liking %s", place.name), Toast.LENGTH_SHORT).show()
        }
    }
}
