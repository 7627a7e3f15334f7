/*
 * Finishes the login activity through finishWithResult when the Firebase task succeeds, ignoring
 * the result value.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnSuccessListener

class SignInSuccessListener(private val activity: LoginActivity) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        activity.finishWithResult()
    }
}
