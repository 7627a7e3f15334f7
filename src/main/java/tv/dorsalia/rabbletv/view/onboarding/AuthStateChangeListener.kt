/*
 * Completes a login once Firebase reports a signed-in user. It reads profiles/{uid}, builds the
 * profile to store from the stored copy or the activity's own, stamps the uid and writes it with
 * merge semantics. The outcome of the write goes to SignInSuccessListener or
 * SignInFailureListener, and the login is logged to analytics.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions

import timber.log.Timber

import tv.dorsalia.rabbletv.model.firebase.Profile

/**
 * Once a user is signed in, writes the sign-in's profile (LoginActivity.profile) to
 * profiles/{uid}: merged into the stored profile when there is one, as a new profile otherwise.
 * The write's outcome finishes the login.
 */
class AuthStateChangeListener(private val activity: LoginActivity) : FirebaseAuth.AuthStateListener {
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        // The listener also fires when no user is signed in, and then it does nothing.
        val user = auth.currentUser ?: return
        Timber.d("signed in: %s", user.uid)
        // The document id is the auth uid, so each user has exactly one profile document.
        val profileRef = activity.db.collection("profiles").document(user.uid)
        profileRef.get().addOnSuccessListener { snapshot ->
            // merge keeps the stored selectedTeamId, push and geo settings.
            val profile = if (snapshot != null && snapshot.exists()) {
                // If the stored document cannot be mapped, profile becomes null and the error
                // branch below handles it.
                snapshot.toObject(Profile::class.java)?.apply { merge(activity.profile) }
            } else {
                activity.profile
            }
            // This is reached when neither a mapped stored profile nor the activity's profile
            // exists.
            if (profile == null) {
                activity.loginErrorNoProfile()
                return@addOnSuccessListener
            }
            // The uid always comes from the auth user, whatever the profile held before.
            profile.uid = user.uid
            // SetOptions.merge writes only the fields present in the object and leaves other
            // stored fields as they are.
            profileRef.set(profile, SetOptions.merge())
                    .addOnSuccessListener(SignInSuccessListener(activity))
                    .addOnFailureListener(SignInFailureListener(activity))
            // The event is logged as soon as the write starts, before its outcome is known.
            activity.analytics.logEvent("login", profile.loginAnalyticsParams())
        }.addOnFailureListener(SignInFailureListener(activity))
    }
}
