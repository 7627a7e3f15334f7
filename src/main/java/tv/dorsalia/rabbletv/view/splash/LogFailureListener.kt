/*
 * Logs the message of any failed task it is attached to, and nothing else.
 */
package tv.dorsalia.rabbletv.view.splash

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

internal object LogFailureListener : OnFailureListener {

    override fun onFailure(exc: Exception) {
        Timber.e("exc.msg: %s", exc.message)
    }
}
