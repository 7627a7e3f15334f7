package tv.dorsalia.rabbletv.view.main

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Profile

class LikeTakesQueryListener(internal val likeConsumer: LikePlaceProfileConsumer,
                             internal val profile: Profile) : EventListener<QuerySnapshot> {

    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // One answer is enough; later changes to the fan's likes must not create more likes.
        likeConsumer.registration?.remove()
        // Errors are only logged; a null snapshot creates no like.
        if (e != null) {
            Timber.e("exc: message - %s", e.message)
        }
        // Only create a like when the fan has not liked this place yet
        if (snapshot != null && snapshot.isEmpty) {
            Timber.d("creating like...")
            // Throws when the profile has no uid.
            val uid = profile.uid!!
            likeConsumer.activity.fb.DATA.getFanTeams(uid).subscribe(FanTeamsConsumer(this))
        }
    }
}
