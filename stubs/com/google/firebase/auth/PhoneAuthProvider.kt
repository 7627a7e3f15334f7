// Stand-in for Firebase Auth's phone sign-in (not served): "sends" a six-digit code by logging it
// as the SMS would carry it; only that code, with its verification id, makes a valid credential.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken?) {}
    }

    class ForceResendingToken internal constructor()

    /** The code of the last SMS sent (tests read it as the user reads the message). */
    var lastSentCode: String? = null
        private set

    /**
     * timeout, unit and activity are ignored, and onVerificationCompleted is never called.
     * Firebase Auth can complete a verification that way through instant verification or
     * auto-retrieval.
     */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        val main = Handler(Looper.getMainLooper())
        if (!phoneNumber.matches(Regex("\\+[0-9]{8,15}"))) {
            main.post { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")) }
            return
        }
        val code = String.format("%06d", Random().nextInt(1000000))
        val verificationId = UUID.randomUUID().toString()
        sent[verificationId] = Pair(phoneNumber, code)
        lastSentCode = code
        Log.i("PhoneAuthProvider", "SMS to $phoneNumber: $code is your verification code.")
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        /** Verification id -> (phone number, code sent). */
        internal val sent = HashMap<String, Pair<String, String>>()

        private val provider = PhoneAuthProvider()

        @JvmStatic
        fun getInstance() = provider

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}

class PhoneAuthCredential internal constructor(private val verificationId: String, private val smsCode: String) :
        AuthCredential("phone") {

    override fun account() = PhoneAuthProvider.sent[verificationId]?.takeIf { it.second == smsCode }?.let { "phone:${it.first}" }
            ?: throw FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.")
}
