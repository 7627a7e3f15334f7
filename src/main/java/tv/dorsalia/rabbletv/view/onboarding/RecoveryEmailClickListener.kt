package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.google.firebase.auth.PhoneAuthProvider

import timber.log.Timber

import tv.dorsalia.rabbletv.R

/**
 * Step-2 action: checks the recovery email, then links the verified credential, or one built from
 * the stored verificationId and confirmationCode.
 */
class RecoveryEmailClickListener(val fragment: PhoneLoginFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        Timber.d("phoneActionButton.click")
        val imm = fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(fragment.view!!.findViewById<EditText>(R.id.phoneNumber).windowToken, 0)

        val listener = fragment.listener
        listener?.showPhoneLoading(true)

        val recoveryEmail = fragment.view!!.findViewById<EditText>(R.id.recoveryEmail)?.text
        // The isEmpty check also covers null text before the pattern match.
        if (!TextUtils.isEmpty(recoveryEmail) && Patterns.EMAIL_ADDRESS.matcher(recoveryEmail).matches()) {
            listener?.let {
                // Without a verified credential, verificationId!! throws if onCodeSent never
                // stored an id. The spinner stays on here; no callback in this class turns it off.
                listener.linkWithPhoneAuthCredential(
                        fragment.view!!.findViewById<EditText>(R.id.phoneNumber)?.text.toString(),
                        fragment.verifiedCredential ?: PhoneAuthProvider.getCredential(fragment.verificationId!!, fragment.confirmationCode),
                        fragment.view!!.findViewById<EditText>(R.id.recoveryEmail)?.text.toString()
                )
            }
            fragment.analytics.logEvent("onboard_recovery_email_saved", null)
        } else {
            listener?.showPhoneLoading(false)
            Timber.d("Invalid email.")
            Toast.makeText(fragment.context, "Invalid Email", Toast.LENGTH_LONG).show()
        }
    }
}
