/*
 * Receives the result of the Facebook login and routes it back into LoginActivity: success carries
 * the access token forward, while cancel and error both go down the activity's cancel path.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.widget.Toast

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

import timber.log.Timber

/**
 * Result of the hidden Facebook LoginButton. A cancelled or failed Facebook login ends the login
 * as cancelled.
 */
class FacebookLoginCallback(private val activity: LoginActivity) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        // Only the access token is passed on; nothing else is read from the result.
        activity.handleFacebookAccessToken(result.accessToken)
    }

    override fun onCancel() {
        activity.onCancelLoginClicked()
    }

    override fun onError(error: FacebookException) {
        Timber.e("Facebook login: %s", error.message)
        // The user sees a toast first and then the same path as pressing cancel.
        Toast.makeText(activity, "Error signing in to your Facebook account. Please try again.", Toast.LENGTH_SHORT).show()
        activity.onCancelLoginClicked()
    }
}
