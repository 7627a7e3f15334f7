/*
 * Runs a three-step phone sign-in screen: the user enters a country code and number, Firebase
 * PhoneAuthProvider sends an SMS, the user types the code, and then a recovery email is entered
 * and handed to the host. Three private methods switch one shared layout between the steps by
 * toggling visibility and selecting one of three indicator tabs, and each step installs its own
 * click listener on the same action button. The verification callbacks drive the moves: onCodeSent
 * goes to the code step, onVerificationCompleted skips straight to the email step, and
 * onVerificationFailed returns to the number step. verificationId, verifiedCredential and
 * confirmationCode live in fields on this retained fragment so that RecoveryEmailClickListener can
 * read them at the end. The host activity must implement PhoneLoginFragmentListener, which
 * receives loading toggles, cancellation and the final link request.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore

import java.util.concurrent.TimeUnit

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.view.adapter.CountryCodeAutoCompleteAdapter

class PhoneLoginFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
                PhoneLoginFragment()
    }

    /**
     * Set in onAttach and cleared in onDetach; every use goes through ?., so a callback that fires
     * while the fragment is detached skips the host calls.
     */
    internal var listener: PhoneLoginFragmentListener? = null
    /**
     * True from gotoStep1 until another step method runs; the verification-code watcher acts only
     * while it is true.
     */
    private var verificationSent: Boolean = false
    /**
     * Stored by onCodeSent. RecoveryEmailClickListener reads it with !! when no verified
     * credential was kept, so step 2 then fails if no code was ever sent.
     */
    internal var verificationId: String? = null
    /**
     * Kept by onVerificationCompleted when the number is verified without a typed code; cleared
     * by onCodeSent.
     */
    internal var verifiedCredential: PhoneAuthCredential? = null
    /**
     * Assigned in onViewCreated only when a context is present; onCodeSent and the button handlers
     * read it, and reading it before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var analytics: FirebaseAnalytics
    lateinit var db: FirebaseFirestore
    /**
     * Built in onViewCreated before the step-0 button listener is installed, so the non-null
     * assertion in that listener holds once the view exists.
     */
    private var verificationCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

    private lateinit var step0Tab: TabLayout.Tab
    private lateinit var step1Tab: TabLayout.Tab
    private lateinit var step2Tab: TabLayout.Tab

    /**
     * Set only when the action button is tapped after six characters are typed;
     * RecoveryEmailClickListener reads it only when verifiedCredential is null, and reading it
     * before it is set throws.
     */
    internal lateinit var confirmationCode: String
    /**
     * Changed only by picking an item from the dropdown; typing in the field without picking keeps
     * the earlier choice, or null, which the step-0 handler turns into +1.
     */
    private var selectedCountryCode: CountryCodeAutoCompleteAdapter.CountryCode? = null

    /**
     * Adds three fresh tabs to the indicator; it must run before any step method, because each of
     * them calls select() on one of these lateinit tabs.
     */
    private fun setUpTabs() {
        step0Tab = view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator).newTab()
        step1Tab = view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator).newTab()
        step2Tab = view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator).newTab()
        view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator)?.addTab(step0Tab)
        view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator)?.addTab(step1Tab)
        view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator)?.addTab(step2Tab)

        // set margins to tab's
        for (i in listOf(0, 1, 2)) {
            // The TabLayout's first child holds the tab views in the order they were added, so
            // index i is the tab added above; setMargins takes pixels, giving each tab a 50 px
            // right gap.
            val tabs = view!!.findViewById<TabLayout>(R.id.phoneLoginPagerIndicator)?.getChildAt(0) as ViewGroup
            val tab = tabs.getChildAt(i)
            val lp = tab.layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(0, 0, 50, 0)
            tab.requestLayout()
        }
    }

    /**
     * Shows the code field, hides the number and email fields, and disables the number inputs so
     * they cannot change while a code is pending; the button keeps EnterCodeClickListener until
     * the code watcher replaces it.
     */
    private fun gotoStep1() {
        Timber.d("gotoStep1")
        step1Tab.select()
        listener?.showPhoneLoading(false)
        verificationSent = true
        view?.findViewById<ImageView>(R.id.phoneActionButton)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.phoneVerificationCodeLabel)?.visibility = VISIBLE
        view?.findViewById<EditText>(R.id.verificationCode)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.codeVerifyLabel)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.codeDisclaimer)?.visibility = VISIBLE

        view?.findViewById<TextView>(R.id.phoneLabel)?.visibility = GONE
        view?.findViewById<TextView>(R.id.phoneVerifyLabel)?.visibility = GONE
        view?.findViewById<EditText>(R.id.phoneNumber)?.visibility = GONE
        view?.findViewById<AutoCompleteTextView>(R.id.countryCode)?.visibility = GONE
        view?.findViewById<TextView>(R.id.phoneDisclaimer)?.visibility = GONE
        view?.findViewById<TextView>(R.id.emailVerifyLabel)?.visibility = GONE
        view?.findViewById<TextView>(R.id.recoveryEmailLabel)?.visibility = GONE
        view?.findViewById<EditText>(R.id.recoveryEmail)?.visibility = GONE
        view?.findViewById<TextView>(R.id.emailDisclaimer)?.visibility = GONE

        view?.findViewById<EditText>(R.id.phoneNumber)?.isEnabled = false
        view?.findViewById<AutoCompleteTextView>(R.id.countryCode)?.isEnabled = false

        view?.findViewById<ImageView>(R.id.phoneActionButton)?.setOnClickListener(EnterCodeClickListener(this@PhoneLoginFragment))
    }

    /**
     * Reached from the code button or from onVerificationCompleted; clearing verificationSent
     * stops the code watcher, and the email fields are read through view!!, so this needs a live
     * view.
     */
    private fun gotoStep2() {
        Timber.d("gotoStep2")
        step2Tab.select()
        view?.findViewById<TextView>(R.id.phoneDisclaimer)?.text = getString(R.string.label_phone_disclaimer)
        listener?.showPhoneLoading(false)
        verificationSent = false
        view?.findViewById<ImageView>(R.id.phoneActionButton)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.phoneVerificationCodeLabel)?.visibility = GONE
        view?.findViewById<EditText>(R.id.verificationCode)?.visibility = GONE
        view?.findViewById<TextView>(R.id.codeVerifyLabel)?.visibility = GONE
        view?.findViewById<TextView>(R.id.codeDisclaimer)?.visibility = GONE

        view?.findViewById<TextView>(R.id.phoneLabel)?.visibility = GONE
        view?.findViewById<TextView>(R.id.phoneVerifyLabel)?.visibility = GONE
        view?.findViewById<EditText>(R.id.phoneNumber)?.visibility = GONE
        view?.findViewById<AutoCompleteTextView>(R.id.countryCode)?.visibility = GONE
        view?.findViewById<TextView>(R.id.phoneDisclaimer)?.visibility = GONE
        view!!.findViewById<TextView>(R.id.emailVerifyLabel).visibility = VISIBLE
        view!!.findViewById<TextView>(R.id.recoveryEmailLabel).visibility = VISIBLE
        view!!.findViewById<EditText>(R.id.recoveryEmail).visibility = VISIBLE
        view!!.findViewById<TextView>(R.id.emailDisclaimer).visibility = VISIBLE

        view?.findViewById<EditText>(R.id.phoneNumber)?.isEnabled = false
        view?.findViewById<AutoCompleteTextView>(R.id.countryCode)?.isEnabled = false

        view?.findViewById<ImageView>(R.id.phoneActionButton)?.setOnClickListener(RecoveryEmailClickListener(this@PhoneLoginFragment))
    }

    /**
     * Any view in the window gives a usable token, and the phone field is used here; the cast
     * requires a non-null activity.
     */
    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.phoneNumber).windowToken, 0)
    }

    /**
     * Shows and re-enables the number inputs and hides the rest; it does not touch the action
     * button's listener, so after onVerificationFailed the button keeps whichever listener was set
     * last.
     */
    private fun resetToStep0() {
        Timber.d("gotoStep0")
        step0Tab.select()
        view?.findViewById<TextView>(R.id.phoneDisclaimer)?.text = getString(R.string.label_phone_disclaimer)
        listener?.showPhoneLoading(false)
        verificationSent = false
        view?.findViewById<ImageView>(R.id.phoneActionButton)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.phoneVerificationCodeLabel)?.visibility = GONE
        view?.findViewById<EditText>(R.id.verificationCode)?.visibility = GONE
        view?.findViewById<TextView>(R.id.codeVerifyLabel)?.visibility = GONE
        view?.findViewById<TextView>(R.id.codeDisclaimer)?.visibility = GONE

        view?.findViewById<TextView>(R.id.phoneLabel)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.phoneVerifyLabel)?.visibility = VISIBLE
        view?.findViewById<EditText>(R.id.phoneNumber)?.visibility = VISIBLE
        view?.findViewById<AutoCompleteTextView>(R.id.countryCode)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.phoneDisclaimer)?.visibility = VISIBLE
        view?.findViewById<TextView>(R.id.emailVerifyLabel)?.visibility = GONE
        view?.findViewById<TextView>(R.id.recoveryEmailLabel)?.visibility = GONE
        view?.findViewById<EditText>(R.id.recoveryEmail)?.visibility = GONE
        view?.findViewById<TextView>(R.id.emailDisclaimer)?.visibility = GONE

        view?.findViewById<EditText>(R.id.phoneNumber)?.isEnabled = true
        view?.findViewById<AutoCompleteTextView>(R.id.countryCode)?.isEnabled = true
    }

    /**
     * Requires the host to implement PhoneLoginFragmentListener and throws otherwise; because of
     * context!!, a null context throws NullPointerException instead.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is PhoneLoginFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("${context!!} must PhoneLoginFragmentListener OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the verification fields survive
        // while the view is re-inflated and onViewCreated runs again, which returns the screen to
        // step 0.
        retainInstance = true

        // Resize the window when the keyboard is shown.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        db = FirebaseFirestore.getInstance()

        this@PhoneLoginFragment.context?.let { context ->
            analytics = FirebaseAnalytics.getInstance(context)
        }

        // Force a phone number format as the user types
        view.findViewById<EditText>(R.id.phoneNumber)?.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        // Tabs must exist first, because resetToStep0 selects step0Tab.
        setUpTabs()
        resetToStep0()

        verificationCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // The number is verified without a typed code: keeps the credential and goes on to
            // the recovery email.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Timber.d("onVerificationCompleted: %s", credential)
                listener?.showPhoneLoading(false)
                verifiedCredential = credential
                gotoStep2()
            }

            override fun onVerificationFailed(e: FirebaseException) {
                Timber.e("onVerificationFailed: %s", e.message)
                listener?.showPhoneLoading(false)

                val message: String
                // Invalid credentials are reported as a bad number, rate limiting as too many
                // requests, and any other FirebaseException with a generic message.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    message = "Invalid phone number."
                } else if (e is FirebaseTooManyRequestsException) {
                    message = "Too many Requests. Please try again later."
                } else {
                    message = String.format("Verification failed")
                }
                Toast.makeText(this@PhoneLoginFragment.context, message, Toast.LENGTH_LONG).show()
                // Goes back to number entry; verificationId and verifiedCredential keep whatever
                // values they had.
                resetToStep0()
            }

            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                Timber.d("onCodeSent")
                this@PhoneLoginFragment.verificationId = verificationId
                verifiedCredential = null
                // The UI switches before analytics is used; logEvent throws if analytics was never
                // assigned because no context was available.
                this@PhoneLoginFragment.gotoStep1()
                analytics.logEvent("onboard_send_verification_code", null)
                Toast.makeText(this@PhoneLoginFragment.context, "SMS Verification Sent!", Toast.LENGTH_LONG).show()
            }
        }

        // verification code entered
        view.findViewById<EditText>(R.id.verificationCode)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Only length matters, since a length of 6 also means non-empty: typing five
                // characters does nothing, and the sixth installs the listener below while the
                // code step is active, and further edits leave that listener in place.
                if (!TextUtils.isEmpty(s) && s.length == 6 && verificationSent) {
                    view.findViewById<ImageView>(R.id.phoneActionButton)?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            Timber.d("got verification code from user!")

                            // Read at click time, so the stored code is whatever the field holds
                            // when tapped, not necessarily the text the watcher saw.
                            confirmationCode = view.findViewById<EditText>(R.id.verificationCode)?.text.toString()

                            analytics.logEvent("onboard_verify_code", null)

                            // Later, RecoveryEmailClickListener combines this code with the
                            // verificationId from onCodeSent to build the credential.
                            gotoStep2()
                        }
                    })
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // cancel link
        view.findViewById<ImageView>(R.id.cancelPhoneLogin)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Cancelling is left entirely to the host.
                listener?.cancelPhoneLogin()
            }
        })

        // autocomplete country code
        view.findViewById<AutoCompleteTextView>(R.id.countryCode)?.setAdapter(CountryCodeAutoCompleteAdapter(requireContext()))
        view.findViewById<AutoCompleteTextView>(R.id.countryCode)?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter item is cast to CountryCode, and the cast throws if the adapter
                // returns any other type.
                val selected = this@PhoneLoginFragment.view!!.findViewById<AutoCompleteTextView>(R.id.countryCode)?.adapter?.getItem(position)
                selectedCountryCode = selected as CountryCodeAutoCompleteAdapter.CountryCode
            }
        }

        if (!verificationSent) {
            Timber.d("phoneActionButton")

            // Step-0 handler: builds an E.164 number from the chosen prefix and the typed digits,
            // then asks Firebase to verify it.
            view.findViewById<ImageView>(R.id.phoneActionButton)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Timber.d("phoneActionButton.click")
                    hideKeyboard()

                    listener?.showPhoneLoading(true)

                    // Uses "+" plus the picked country code when one was picked and is non-empty,
                    // and "+1" in every other case; for example, a picked code of "44" gives
                    // "+44".
                    val selectedCode = selectedCountryCode?.let {
                        if (!TextUtils.isEmpty(selectedCountryCode!!.countryCode)) {
                            String.format("+%s", selectedCountryCode!!.countryCode)
                        } else {
                            "+1"
                        }
                    } ?: "+1"
                    val userPhoneNumber = view.findViewById<EditText>(R.id.phoneNumber)?.text?.toString()

                    // A blank field shows a toast and starts no verification.
                    if (!TextUtils.isEmpty(userPhoneNumber)) {
                        var userPhoneNumberText = view.findViewById<EditText>(R.id.phoneNumber)!!.text.toString()

                        // remove leading 0 from phone number
                        if (userPhoneNumberText.startsWith("0")) {
                            // removePrefix strips a single zero, so "00123" becomes "0123".
                            userPhoneNumberText = userPhoneNumberText.removePrefix("0")
                        }

                        // format phone number to match E.164 standard (no dashes, parens or spaces)
                        val fullPhoneNumber = String.format("%s%s", selectedCode, userPhoneNumberText)
                        // Only dashes, parentheses and spaces, the characters
                        // PhoneNumberFormattingTextWatcher inserts, are removed; for example,
                        // prefix "+44" with typed "0(12) 345-678" becomes "+44(12) 345-678" and
                        // then "+4412345678".
                        val e164PhoneNumber = fullPhoneNumber.replace("-", "")
                                .replace("(", "")
                                .replace(")", "")
                                .replace(" ", "")

                        // Waits up to 60 seconds for automatic code retrieval, and the activity
                        // argument ties the callbacks to that activity's lifecycle; the result
                        // arrives through onCodeSent, onVerificationCompleted or
                        // onVerificationFailed.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                                e164PhoneNumber,
                                60,
                                TimeUnit.SECONDS,
                                this@PhoneLoginFragment.requireActivity(),
                                verificationCallbacks!!
                        )
                    } else {
                        Toast.makeText(context, "Invalid phone number", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * showPhoneLoading is toggled by the step methods and handlers, cancelPhoneLogin by the cancel
     * icon, and linkWithPhoneAuthCredential by RecoveryEmailClickListener with the number, the
     * credential and the recovery email.
     */
    interface PhoneLoginFragmentListener {
        fun showPhoneLoading(enabled: Boolean)
        fun cancelPhoneLogin()
        fun linkWithPhoneAuthCredential(phoneNumber: String, credential: PhoneAuthCredential, recoveryEmail: String)
    }
}
