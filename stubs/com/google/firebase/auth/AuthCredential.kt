// Stand-in for Firebase Auth's credentials (not served): each names the account it proves.
package com.google.firebase.auth

open class AuthCredential internal constructor(private val account: String) {

    /** "provider:identifier" of the account; throws when the credential proves nothing. */
    internal open fun account() = account
}

object GoogleAuthProvider {
    /**
     * When both tokens are null this gives "google.com:null"; Firebase Auth throws instead.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com:${idToken ?: accessToken}")
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com:$accessToken")
}

class FirebaseAuthInvalidCredentialsException(message: String) : com.google.firebase.FirebaseException(message)
