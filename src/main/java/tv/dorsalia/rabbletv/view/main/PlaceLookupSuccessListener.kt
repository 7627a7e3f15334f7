/*
 * Handles the lookup of a place by id. An existing document opens Place2Activity at once. A
 * missing one is stored with just its id and opened later through PlaceSetCompleteListener and
 * DelayedPlaceLoadRunnable; if storing fails, PlaceSetFailureListener shows a toast.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.place.Place2Activity

class PlaceLookupSuccessListener(internal val activity: MainActivity, internal val placeId: String) : OnSuccessListener<Any> {
    override fun onSuccess(o: Any?) {
        val doc = o as DocumentSnapshot?
        if (doc != null && doc.exists()) {
            val place = doc.toObject(Place::class.java)
            // A document that does not map to a Place opens nothing.
            if (place != null)
                activity.startActivity(Place2Activity.newIntent(activity, place, null, null))
        } else {
            // Unknown place: create it, then open it once stored
            val place = Place(placeId)
            val docRef = activity.db.collection("places").document(placeId)
            docRef.set(place)
                    .addOnCompleteListener(PlaceSetCompleteListener(this))
                    .addOnFailureListener(PlaceSetFailureListener(this))
        }
    }
}
