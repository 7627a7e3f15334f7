/*
 * Handles the result of reading documentRef. Only if the read succeeded and no document exists
 * there does it write a ProfileEvent copied from sourceEvent, so an existing copy at that
 * reference is left as it is.
 */
package tv.dorsalia.rabbletv.view.place

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.model.firebase.ProfileEvent

class SaveEventListener(private val sourceEvent: Event,
                        private val documentRef: DocumentReference): OnCompleteListener<DocumentSnapshot>{

    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful && !task.result.exists()) {
            val event = ProfileEvent()
            // New copies start unread; every other field, including id, is taken from the source
            // event.
            event.read=false
            event.eventStartDate=sourceEvent.eventStartDate
            event.audio=sourceEvent.audio
            event.description=sourceEvent.description
            event.id=sourceEvent.id
            event.isSeries=sourceEvent.isSeries
            event.league=sourceEvent.league
            event.place=sourceEvent.place
            event.seriesId=sourceEvent.seriesId
            event.statsGameData=sourceEvent.statsGameData
            event.tags=sourceEvent.tags
            event.team=sourceEvent.team
            // The write's completion goes to SavedLogListener and its failure to
            // SaveFailureLogListener; nothing is reported back to the caller.
            documentRef.set(event)
                .addOnCompleteListener(
                    SavedLogListener
                )
                .addOnFailureListener(SaveFailureLogListener)
        }
    }
}
