/*
 * Runs after PlaceSetCompleteListener's delay and listens to the newly stored place document,
 * handing each snapshot to PlaceDocumentListener.
 */
package tv.dorsalia.rabbletv.view.main

class DelayedPlaceLoadRunnable(internal val completeListener: PlaceSetCompleteListener) : Runnable {
    override fun run() {
        completeListener.successListener.activity.db
                .collection("places")
                .document(completeListener.successListener.placeId)
                .addSnapshotListener(PlaceDocumentListener(this))
    }
}
