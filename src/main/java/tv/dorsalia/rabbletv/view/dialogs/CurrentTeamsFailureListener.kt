/*
 * Logs a debug message when fetching the user's current teams fails, and does nothing else.
 */
package tv.dorsalia.rabbletv.view.dialogs

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

object CurrentTeamsFailureListener: OnFailureListener {
    override fun onFailure(e: java.lang.Exception) {
        Timber.d("unable to get current teams")
    }
}
