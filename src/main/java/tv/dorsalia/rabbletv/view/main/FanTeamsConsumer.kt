package tv.dorsalia.rabbletv.view.main

import com.google.firebase.firestore.CollectionReference

import io.reactivex.functions.Consumer

class FanTeamsConsumer(internal val takesListener: LikeTakesQueryListener) : Consumer<Any> {
    /**
     * Listens to the fan's teams collection, including later changes.
     */
    override fun accept(o: Any?) {
        (o as CollectionReference).addSnapshotListener(TeamsQueryListener(this))
    }
}
