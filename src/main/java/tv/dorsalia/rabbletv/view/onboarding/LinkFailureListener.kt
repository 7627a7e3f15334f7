package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.AuthCredential

import timber.log.Timber

/**
 * A credential that cannot be linked, usually because it already belongs to another account, is
 * used to sign in to that account instead. The anonymous user is signed out first, so
 * linkOrSignIn takes its sign-in path.
 */
class LinkFailureListener(private val activity: LoginActivity, private val credential: AuthCredential) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Timber.d("link failed: %s", exception.message)
        activity.fbAuth.signOut()
        activity.linkOrSignIn(credential)
    }
}
