/*
 * Runs after a Storage upload succeeds. It asks for the uploaded file's download URL and hands it
 * to PhotoUrlSuccessListener.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.UploadTask

import timber.log.Timber

class PhotoUploadSuccessListener(internal val activity: MainActivity) : OnSuccessListener<Any> {
    override fun onSuccess(o: Any?) {
        val snapshot = o as UploadTask.TaskSnapshot
        Timber.d("Upload complete")
        // If the snapshot has no metadata or no reference, the chain stops silently.
        val photoUrl = snapshot.metadata?.reference?.downloadUrl
        photoUrl?.addOnSuccessListener(PhotoUrlSuccessListener(this))
    }
}
