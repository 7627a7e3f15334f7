/*
 * Logs a debug line when the remote config fetch fails, without recording the cause.
 */
package tv.dorsalia.rabbletv.view.splash

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

internal object RemoteConfigFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Timber.d("Fetch Remote config Failed")
    }
}
