package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ListenerRegistration

import timber.log.Timber

/**
 * Runs after the request write finishes, whether it succeeded or failed, and then waits for the
 * server to fill in results.
 */
internal class SearchCompleteListener(val fragment: OBFragmentTeam, val reference: DocumentReference) : OnCompleteListener<Void> {
    // This request's own registration, which SearchResultsListener removes; a newer search's
    // registration is left alone.
    lateinit var registration: ListenerRegistration

    override fun onComplete(task: Task<Void>) {
        Timber.d("Success")
        Timber.d("ref.id: %s", reference.id)

        // plumb in a listener for completion. Once the object is completed in the cloud, there will be a "handled" property and the search results will be available in the "res" subcollection of the source document
        registration = reference.addSnapshotListener(SearchSnapshotListener(this@SearchCompleteListener))

        // store the registration so we can release when complete
        fragment.searchListener = registration
    }
}
