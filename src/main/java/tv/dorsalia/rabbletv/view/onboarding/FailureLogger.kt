/*
 * Logs a failed Task's exception message at debug level through Timber.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

internal object FailureLogger : OnFailureListener {
    override fun onFailure(exc: Exception) {
        Timber.d("exc: %s", exc.message)
    }
}
