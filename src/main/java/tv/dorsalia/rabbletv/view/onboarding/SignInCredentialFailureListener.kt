/*
 * Failure listener for a credential sign-in that writes the exception message to the error log
 * with a fixed label.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

/**
 * Only logs; the sign-in's complete listener tells the user.
 */
class SignInCredentialFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Timber.e("signInWithCredential: %s", exception.message)
    }
}
