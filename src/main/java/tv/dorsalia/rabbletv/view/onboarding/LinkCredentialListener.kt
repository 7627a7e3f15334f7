/*
 * Completion listener for linking a credential to the current user, paired with
 * LinkFailureListener on the same task.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

/**
 * A linked credential keeps the anonymous user's uid; the auth state listener then writes the
 * profile. Failures are LinkFailureListener's.
 */
class LinkCredentialListener(private val activity: LoginActivity) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        // The auth state listener is registered only now, so the profile write follows a completed
        // link.
        if (task.isSuccessful) {
            activity.addAuthListener()
        }
    }
}
