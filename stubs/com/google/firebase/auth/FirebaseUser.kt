// Stand-in for Firebase Auth's FirebaseUser (not served): a uid, anonymous until a credential is linked.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(val uid: String, isAnonymous: Boolean) {

    var isAnonymous = isAnonymous
        internal set

    /** Keeps this user (and its uid), now also signed in by the credential. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
            FirebaseAuth.getInstance().link(this, credential)
}
