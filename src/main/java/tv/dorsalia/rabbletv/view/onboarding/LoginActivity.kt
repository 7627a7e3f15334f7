/*
 * Runs sign-in through Google, Facebook or phone, turning each into a Firebase AuthCredential plus
 * a Profile and passing both paths through linkOrSignIn. LoginFragment is shown first, and
 * PhoneLoginFragment replaces it for phone login. Google sign-in runs onGoogleLoginClicked, then
 * onConnected, startGoogleAuth and onActivityResult. Facebook sign-in clicks a hidden LoginButton
 * whose result returns through onActivityResult to callbackManager. The caller's request code is
 * read in onCreate and returned by finishWithResult, which ends every successful path.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.firestore.FirebaseFirestore

import javax.inject.Inject

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.view.main.NavActivity

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class LoginActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LoginFragment.LoginFragmentListener, PhoneLoginFragment.PhoneLoginFragmentListener {
    /**
     * Injected at the end of onCreate, so it cannot be used before then.
     */
    @Inject
    lateinit var FB: FBStore

    lateinit var analytics: FirebaseAnalytics
    var profile: Profile? = null
    private var callbackManager: CallbackManager? = null
    lateinit var db: FirebaseFirestore

    /**
     * Caller's LOGIN_REQUEST_CODE extra, or -1 when none was given; null until onCreate, and
     * finishWithResult's !! throws in that case.
     */
    private var loginRequestCode: Int? = null

    private var googleApiClient: GoogleApiClient? = null
    /**
     * startGoogleAuth launches the sign-in intent only while this is true and clears it, so a
     * later onConnected does not launch it again.
     */
    private var googleAuthPending: Boolean = false
    var fbAuth = FirebaseAuth.getInstance()
    /**
     * Only signInWithCredential sets this, and nothing in this class resets it.
     */
    var failedLogin: Boolean? = false
    /**
     * Registered only by addAuthListener after a successful sign-in.
     */
    val authStateListener = AuthStateChangeListener(this)

    /**
     * Routes the Google sign-in result in onActivityResult; every other code goes to the Facebook
     * callbackManager.
     */
    private val googleSignInRequestCode: Int = 4001

    /**
     * Finds the fragment by the same canonical-name tag used in onCreate and cancelPhoneLogin;
     * does nothing if it is absent.
     */
    public fun removeLoginFragment() {
        supportFragmentManager.findFragmentByTag(LoginFragment::class.java.canonicalName)?.let { lf ->
            supportFragmentManager.beginTransaction().remove(lf).commit()
        }
    }

    /**
     * Three cases: an anonymous user gets the credential linked, a signed-in non-anonymous user
     * finishes at once with OK without using the credential, and with no user it signs in.
     */
    fun linkOrSignIn(credential: AuthCredential) {
        Timber.d("linkOrSignIn")
        showProgress(true)
        // After a failed sign-in, sign in directly with the credential, skipping the user checks
        // below.
        if (failedLogin == true) {
            signInWithCredential(credential)
            return
        }

        // link current session as authenticated profile
        if ((fbAuth.currentUser != null) && (fbAuth.currentUser!!.isAnonymous)) {
            removeLoginFragment()
            fbAuth.currentUser!!.linkWithCredential(credential)
                    .addOnCompleteListener(LinkCredentialListener(this))
                    .addOnFailureListener(LinkFailureListener(this, credential))
        } else if ( (fbAuth.currentUser != null) && !fbAuth.currentUser!!.isAnonymous) {
            finishWithResult()
        } else {
            Timber.d("signing in.")
            signInWithCredential(credential)
        }
    }

    /**
     * Toggles both enabled state and visibility; GONE also removes the bar from layout.
     */
    private fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.onboardingProgress).setEnabled(show)
        findViewById<ProgressBar>(R.id.onboardingProgress).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Sets the flag first so onStop knows to unregister the listener.
     */
    fun addAuthListener() {
        listenerAttached = true
        fbAuth.addAuthStateListener(authStateListener)
    }

    /**
     * The credential is built before the Graph /me request and handed to its callback with the
     * token, so it is available once the profile fields arrive. A null token only logs.
     */
    fun handleFacebookAccessToken(token: AccessToken?) {
        if (token != null && token.token != null) {
            val credential = FacebookAuthProvider.getCredential(token.token)
            val request = GraphRequest.newMeRequest(token, FacebookProfileRequestCallback(this, token, credential))
            val parameters = Bundle()
            // Limits the /me response to these four fields.
            parameters.putString("fields", "id,name,email,link")
            request.parameters = parameters
            request.executeAsync()
        } else {
            Timber.d("Facebook login no")
        }
    }

    /**
     * Shows a toast and ends with RESULT_CANCELED; SignInFailureListener calls this.
     */
    fun loginErrorNoProfile() {
        Timber.d("loginErrorNoProfile")
        Toast.makeText(this, "Unable to create profile for sign in. Please contact Support.", Toast.LENGTH_SHORT).show()
        Timber.d("setResult CANCELED")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Returns OK only when a Firebase user exists, echoing the request code. Example: launched
     * with newIntent(context, LOGIN_FOR_TIP_RC), the result extra holds 3984; launched with
     * newIntent(context), it holds -1 and NavActivity is also started.
     */
    fun finishWithResult() {
        Timber.d("gotoNext: %s, %d", fbAuth.currentUser != null, loginRequestCode!!)

        if ((fbAuth.currentUser != null)) {
            Timber.d("setResult OK")
            val result = Intent()
            result.putExtra(LOGIN_REQUEST_CODE, loginRequestCode!!)
            setResult(Activity.RESULT_OK, result)
            if (loginRequestCode == -1) {
                Timber.d("loginRequestCode not set, must have been a non-for return result")
                val intent = NavActivity.newIntent(this)
                // CLEAR_TOP brings an existing NavActivity forward and removes the activities
                // above it in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            finish()
        } else {
            Timber.d("setResult CANCELED")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * On success this does not finish; it registers authStateListener, which decides the next
     * step. On failure it shows a toast and sets failedLogin so the next attempt signs in
     * directly.
     */
    private fun signInWithCredential(credential: AuthCredential) {
        removeLoginFragment()
        fbAuth.signInWithCredential(credential)
                .addOnCompleteListener(OnCompleteListener<AuthResult> { task ->
                    if (task.isSuccessful) {
                        Timber.d("attach sign in listener")
                        addAuthListener()
                    } else {
                        Toast.makeText(this, "Error signing in to your account. Please try again.", Toast.LENGTH_SHORT).show()
                        failedLogin = true
                    }
                })
                .addOnFailureListener(SignInCredentialFailureListener())
    }

    /**
     * Keeps onStop from removing a listener that addAuthListener never added.
     */
    var listenerAttached = false

    /**
     * Wraps the base context with Calligraphy so its font handling applies to this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Restores LoginFragment under the tag removeLoginFragment looks up.
     */
    override fun cancelPhoneLogin() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.onboardingFragmentContainer, LoginFragment.newInstance(), LoginFragment::class.java.canonicalName)
                .commit()
    }

    override fun linkWithPhoneAuthCredential(phoneNumber: String, credential: PhoneAuthCredential, recoveryEmail: String) {
        // The profile is set before linking.
        profile = Profile("PHONE", phoneNumber, recoveryEmail)
        linkOrSignIn(credential)
    }

    /**
     * Lets the fragments read the caller's request code; null before onCreate.
     */
    override fun loginRequestType(): Int? {
        return loginRequestCode
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == googleSignInRequestCode) {
            // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
            Timber.d("handleGoogleSession...")
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // A null result or a failed status shows a toast and leaves the activity open.
            if (result != null && result.isSuccess) {
                Timber.d("handleGoogleSession:SUCCESS")
                // Present because the sign-in options call requestIdToken.
                val idToken = result.signInAccount!!.idToken
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                // Photo URL is stored as a string, or null when the account has none.
                profile = Profile("GOOGLE", result.signInAccount!!.id!!, result.signInAccount!!.displayName, result.signInAccount!!.email, result.signInAccount!!.photoUrl?.toString())
                linkOrSignIn(credential)

            } else {
                Timber.d("handleGoogleSession... err: %s", result?.getStatus())
                Toast.makeText(this, "Error signing in to your Google account. Please try again.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // callbackManager is null until onFacebookLoginClicked, so results arriving earlier
            // are dropped.
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCancelLoginClicked() {
        showProgress(false)
        Timber.d("cancelLoginAttempt")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Fires after googleApiClient.connect() succeeds and starts the pending Google sign-in.
     */
    override fun onConnected(bundle: Bundle?) {
        Timber.d("onConnected")
        startGoogleAuth()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Toast.makeText(this, "Unable to connect to Google API for sign in", Toast.LENGTH_SHORT).show()
    }

    override fun onConnectionSuspended(i: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        db = FirebaseFirestore.getInstance()
        analytics = FirebaseAnalytics.getInstance(this)

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.onboardingFragmentContainer, LoginFragment.newInstance(), LoginFragment::class.java.canonicalName)
                    .commit()
        }
        // -1 marks a launch without a request code; finishWithResult then opens NavActivity.
        loginRequestCode = intent.getIntExtra(LOGIN_REQUEST_CODE, -1)

        DorsaliaApp.dagger.inject(this)
    }

    /**
     * Gives the hidden LoginButton read permissions and a new CallbackManager, then clicks it from
     * code; Facebook's answer comes back through onActivityResult to FacebookLoginCallback.
     */
    override fun onFacebookLoginClicked() {
        removeLoginFragment()
        showProgress(true)
        findViewById<LoginButton>(R.id.hiddenFacebookButton).setReadPermissions("email", "public_profile")
        callbackManager = CallbackManager.Factory.create()
        findViewById<LoginButton>(R.id.hiddenFacebookButton).registerCallback(callbackManager, FacebookLoginCallback(this))
        findViewById<LoginButton>(R.id.hiddenFacebookButton).performClick()
    }

    override fun onGoogleLoginClicked() {
        // Configure Google Sign In
        removeLoginFragment()
        Timber.d("initGAPI")
        // The ID token request uses the web client ID.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // A new client is built on every click.
        googleApiClient = GoogleApiClient.Builder(applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        if (googleApiClient?.isConnected!!) {
            startGoogleAuth()
        } else {
            // The connection completes asynchronously; onConnected then calls startGoogleAuth.
            googleApiClient?.connect()
            showProgress(true)
        }
        googleAuthPending = true
    }

    override fun onPhoneLoginClicked() {
        removeLoginFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.onboardingFragmentContainer, PhoneLoginFragment.newInstance(), PhoneLoginFragment::class.java.canonicalName)
                .commit()
    }

    /**
     * Removes the auth listener only if addAuthListener registered it.
     */
    override fun onStop() {
        super.onStop()
        if (listenerAttached) fbAuth.removeAuthStateListener(authStateListener)
    }

    override fun showPhoneLoading(enabled: Boolean) {
        showProgress(enabled)
    }

    /**
     * The result returns to onActivityResult under googleSignInRequestCode.
     */
    fun startGoogleAuth() {
        Timber.d("startGoogleAuth")
        if (googleAuthPending) {
            googleAuthPending = false
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
            startActivityForResult(signInIntent, googleSignInRequestCode)
        }
    }

    companion object {

        /**
         * Request codes callers pass to newIntent(context, requestCode); finishWithResult returns
         * the code so a caller can tell which request the result answers.
         */
        val LOGIN_FOR_LIKE_MAIN_RC = 3982
        val LOGIN_FOR_LIKE_PLACE_RC = 3986

        val LOGIN_FOR_CLAIM_RC = 3983
        val LOGIN_FOR_REDEEM_RC = 3988

        val LOGIN_FOR_TIP_RC = 3984
        val LOGIN_FOR_EDIT_RC = 3985
        val LOGIN_FOR_PROFILE_RC = 3987
        val LOGIN_FOR_UPVOTE = 3990
        val LOGIN_FOR_DOWNVOTE = 3991

        /**
         * Extra key for both the incoming request code and the returned result.
         */
        val LOGIN_REQUEST_CODE = "LOGIN_REQUEST_CODE"

        /**
         * Without the extra, loginRequestCode becomes -1.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }

        fun newIntent(context: Context, requestCode: Int): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(LOGIN_REQUEST_CODE, requestCode)
            return intent
        }
    }
}
