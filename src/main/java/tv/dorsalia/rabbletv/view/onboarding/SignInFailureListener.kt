/*
 * Ends the login activity cancelled, through loginErrorNoProfile, when the Firebase task fails.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnFailureListener

class SignInFailureListener(private val activity: LoginActivity) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        activity.loginErrorNoProfile()
    }
}
