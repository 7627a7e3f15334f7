// Stand-in for Firebase Auth (not served): users live in this process. Anonymous sign-in makes a
// new uid; a credential signs in to (or is linked to) the user that first used it; listeners hear
// of each sign-in and sign-out, and once when they are added, on the main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()

    /** The user of each credential's account ("provider:identifier"). */
    private val accounts = HashMap<String, FirebaseUser>()

    // Callers use both forms the Java library allows: `currentUser` and `getCurrentUser()`.
    @get:JvmName("currentUser")
    var currentUser: FirebaseUser? = null
        private set

    fun getCurrentUser() = currentUser

    val uid: String? get() = currentUser?.uid

    /**
     * This always makes a new user; Firebase Auth returns the current user when an anonymous one
     * is already signed in.
     */
    fun signInAnonymously(): Task<AuthResult> = signIn { FirebaseUser(newUid(), true) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
            signIn { accounts.getOrPut(credential.account()) { FirebaseUser(newUid(), false) } }

    fun signOut() {
        currentUser = null
        listeners.forEach { post(it) }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = Tasks.call {
        val account = credential.account()
        if (accounts[account].let { it != null && it !== user }) {
            // This throws a plain FirebaseException; Firebase Auth throws
            // FirebaseAuthUserCollisionException here.
            throw FirebaseException("This credential is already associated with a different user account.")
        }
        accounts[account] = user
        user.isAnonymous = false
        AuthResult(user)
    }

    private fun signIn(user: () -> FirebaseUser): Task<AuthResult> = Tasks.call {
        val signedIn = user()
        currentUser = signedIn
        listeners.forEach { post(it) }
        AuthResult(signedIn)
    }

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").substring(0, 28)

    companion object {
        private val auth = FirebaseAuth()

        @JvmStatic
        fun getInstance() = auth
    }
}
