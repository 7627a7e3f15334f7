package tv.dorsalia.rabbletv.view.onboarding

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

internal class SearchSnapshotListener(val completeListener: SearchCompleteListener) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, exception: FirebaseFirestoreException?) {
        // The listener also fires for snapshots taken before the server handles the request, so
        // only a "handled" field starts the results read. A failed listen or read ends the loading.
        if (exception != null) completeListener.fragment.hideLoading()
        if (snapshot != null && snapshot.exists() && snapshot.contains("handled")) {
            // Results come from the "res" subcollection sorted by name.
            completeListener.fragment.firestore!!.collection("search").document(completeListener.reference.id).collection("res").orderBy("name").get().addOnSuccessListener(SearchResultsListener(this))
                    .addOnFailureListener { completeListener.fragment.hideLoading() }
        }
    }
}
