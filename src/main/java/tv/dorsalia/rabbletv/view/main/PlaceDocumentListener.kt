/*
 * Listens to a place document and opens Place2Activity once the document exists and maps to a
 * Place with a name.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.place.Place2Activity

class PlaceDocumentListener(private val runnable: DelayedPlaceLoadRunnable) : EventListener<DocumentSnapshot> {
    override fun onEvent(doc: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        if (doc != null && doc.exists()) {
            val place = doc.toObject(Place::class.java)
            // A place without a name is skipped. The listener stays attached, so a later snapshot
            // that adds the name still opens the place.
            if (place != null && place.name != null) {
                val activity =  runnable.completeListener.successListener.activity
                activity.startActivity(Place2Activity.newIntent(activity, place, null, null))
            }
        }
    }
}
