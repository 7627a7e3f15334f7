/*
 * Takes the fan's teams collection from getFanTeams and attaches a TeamsQueryListener. It keeps
 * the registration so that listener can remove itself after its first event.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.ListenerRegistration

import io.reactivex.functions.Consumer

class FanTeamsConsumer(internal val takesListener: LikeTakesQueryListener) : Consumer<Any> {
    internal var registration: ListenerRegistration? = null

    /**
     * Reads the fan's teams collection once; TeamsQueryListener removes the registration.
     */
    override fun accept(o: Any?) {
        // Any emitted item other than a CollectionReference makes this cast throw.
        registration = (o as CollectionReference).addSnapshotListener(TeamsQueryListener(this))
    }
}
