/*
 * Decides what a failed link means: a bad credential ends the attempt with a message, and any
 * other failure retries with the same credential after signing out.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException

import timber.log.Timber

/**
 * A credential that cannot be linked because it already belongs to another account is used to
 * sign in to that account instead: the anonymous user is signed out first, so linkOrSignIn takes
 * its sign-in path. An invalid credential (a wrong code) proves no account: the anonymous user
 * stays signed in and is told, as for a failed sign-in.
 */
class LinkFailureListener(private val activity: LoginActivity, private val credential: AuthCredential) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Timber.d("link failed: %s", exception.message)
        // This is checked first so an invalid credential never reaches the sign-out below.
        if (exception is FirebaseAuthInvalidCredentialsException) {
            // The phone loading state is stopped before the user is told.
            activity.showPhoneLoading(false)
            Toast.makeText(activity, "Error signing in to your account. Please try again.", Toast.LENGTH_SHORT).show()
            return
        }
        activity.fbAuth.signOut()
        // The retry uses the same credential object that failed to link.
        activity.linkOrSignIn(credential)
    }
}
