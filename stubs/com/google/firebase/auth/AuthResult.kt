// Stand-in for Firebase Auth's AuthResult (not served): the user a sign-in or link ended with.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser)
