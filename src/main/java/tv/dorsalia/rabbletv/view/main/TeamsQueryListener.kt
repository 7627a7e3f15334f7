package tv.dorsalia.rabbletv.view.main

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Team

class TeamsQueryListener(internal val fanTeams: FanTeamsConsumer) : EventListener<QuerySnapshot> {
    override fun onEvent(qs: QuerySnapshot?, exc: FirebaseFirestoreException?) {
        // One event is enough: the like is made from the teams the fan has now.
        fanTeams.registration?.remove()
        // Errors are only logged; an event without a snapshot creates no like.
        if (exc != null) {
            Timber.w("exc: %s", exc.message)
        }
        // A fan with no teams gets no like.
        if (qs != null && qs.documents.size > 0) {
            val teams = qs.toObjects(Team::class.java)
            Timber.d("got teams: %s", teams)
            val data = fanTeams.takesListener.likeConsumer.activity.fb.DATA
            val profile = fanTeams.takesListener.profile
            val place = fanTeams.takesListener.likeConsumer.place
            data.createLike(Like(profile, place, teams))
                    .subscribe(CreateLikeResultConsumer(this))
            // Logged right after subscribing, whatever the result turns out to be.
            fanTeams.takesListener.likeConsumer.activity.logLike(place)
        }
    }
}
