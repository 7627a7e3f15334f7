/*
 * Graph callback that turns the Facebook response into the activity's pending profile, tagged with
 * the Facebook user id, before the Firebase credential is used.
 */
package tv.dorsalia.rabbletv.view.onboarding

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.firebase.auth.AuthCredential

import org.json.JSONObject

import tv.dorsalia.rabbletv.model.firebase.Profile

/**
 * Builds the Facebook profile from the Graph "me" fields (name, email), then links or signs in
 * with the credential. Missing fields stay null; a missing name gets a random one.
 */
class FacebookProfileRequestCallback(private val activity: LoginActivity, private val token: AccessToken,
                                     private val credential: AuthCredential) : GraphRequest.GraphJSONObjectCallback {
    override fun onCompleted(json: JSONObject?, response: GraphResponse?) {
        // optString with a null fallback gives null for an absent field, and a null json leaves
        // both fields null.
        activity.profile = Profile("FACEBOOK", token.userId, json?.optString("name", null), json?.optString("email", null), null)
        // This runs even when the Graph request failed, using whatever the profile now holds.
        activity.linkOrSignIn(credential)
    }
}
