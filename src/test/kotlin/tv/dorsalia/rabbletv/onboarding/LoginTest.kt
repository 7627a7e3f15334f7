/*
 * Drives LoginActivity's phone sign-in and cancel paths on top of an anonymous user whose profile
 * already names a team. Before each test an anonymous user is signed in, its uid is kept and its
 * profile document is seeded. startLogin stores the activity controller so the After step can
 * pause and stop it before signing out. One action button carries the whole flow: sendCode uses it
 * to submit the number, and confirm uses it to submit the code and then the recovery email.
 */
package tv.dorsalia.rabbletv.onboarding

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.idleUntil
import tv.dorsalia.rabbletv.startProviders
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity

/** LoginActivity started for a result by an anonymous user (as before a bookmark); phone sign-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LoginTest {

    /**
     * Set in anonymousUser; the profile getter reads it, so profile must not be used before that
     * step runs.
     */
    private lateinit var uid: String
    /**
     * Stays null in tests that never call startLogin, so the After step's ?. chain does nothing
     * there.
     */
    private var login: ActivityController<LoginActivity>? = null

    @Before
    fun anonymousUser() {
        SoLoader.setInTestMode()
        startProviders()
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The team id seeded here is checked again after phone sign-in, to show that the profile
        // still carries it.
        profile.set(mapOf("uid" to uid, "selectedTeamId" to "NFL_CHICAGO_BEARS"))
    }

    @After
    fun signOut() {
        login?.pause()?.stop() // takes LoginActivity's auth listener off the shared Auth stand-in
        FirebaseAuth.getInstance().signOut()
    }

    private val profile get() = FirebaseFirestore.getInstance().collection("profiles").document(uid)

    /**
     * Both helpers act through the activity's own views and then idle, so the activity has reacted
     * before the next step.
     */
    private fun Activity.type(id: Int, text: String) { findViewById<TextView>(id).text = text; idle() }
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun startLogin(): LoginActivity {
        login = Robolectric.buildActivity(LoginActivity::class.java,
                LoginActivity.newIntent(RuntimeEnvironment.getApplication(), LoginActivity.LOGIN_FOR_LIKE_PLACE_RC)).setup()
        idle()
        return login!!.get()
    }

    /** Phone sign-in up to the code: the country picked from the list, the number sent. */
    private fun sendCode(number: String): LoginActivity {
        val login = startLogin()
        login.click(R.id.loginPhoneButton)
        val country = login.findViewById<AutoCompleteTextView>(R.id.countryCode)
        country.setText("US")
        idle()
        country.showDropDown() // Robolectric's window never has focus, so the list does not open by itself
        idle()
        // AutoCompleteTextView's private mPopup field holds the ListPopupWindow. Clicking its
        // first row selects the country, which the first test expects to read back as US +1.
        val list = ReflectionHelpers.getField<ListPopupWindow>(country, "mPopup").listView!!
        list.performItemClick(list.getChildAt(0), 0, 0)
        login.type(R.id.phoneNumber, number)
        login.click(R.id.phoneActionButton)
        return login
    }

    /** Types [code] and [email] on steps 1 and 2. */
    private fun LoginActivity.confirm(code: String, email: String) {
        type(R.id.verificationCode, code)
        click(R.id.phoneActionButton)
        type(R.id.recoveryEmail, email)
        click(R.id.phoneActionButton)
    }

    @Test
    fun phoneSignInLinksTheAnonymousUser() {
        val login = sendCode("3125550123")
        assertEquals("US +1", login.findViewById<TextView>(R.id.countryCode).text.toString())
        login.confirm(PhoneAuthProvider.getInstance().lastSentCode!!, "fan@example.com")
        // Sign-in completes after the last click returns, so the test waits on isFinishing rather
        // than on a single idle.
        idleUntil { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(LoginActivity.LOGIN_FOR_LIKE_PLACE_RC, shadowOf(login).resultIntent.getIntExtra(LoginActivity.LOGIN_REQUEST_CODE, 0))
        // The uid matches the anonymous user's and the user is no longer anonymous, so the phone
        // credential went to the existing account rather than to a new one.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertFalse(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        val written = profile.get().result
        // The number is stored formatted, so 3125550123 becomes (312) 555-0123. Firestore's get
        // with a dotted name reads the nested fields under private.
        assertEquals(listOf("PHONE", "(312) 555-0123", "fan@example.com", "NFL_CHICAGO_BEARS"),
                listOf(written["private.loginMethod"], written["private.loginIdentifier"], written["private.email"], written["selectedTeamId"]))
    }

    @Test
    fun wrongNumberWrongCodeAndInvalidEmail() {
        // Three digits fail validation. A toast is shown and the number field stays visible, so
        // the flow remains on the number step.
        val login = sendCode("123")
        assertEquals("Invalid phone number.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.phoneNumber).visibility)

        login.type(R.id.phoneNumber, "3125550123")
        login.click(R.id.phoneActionButton)
        // Builds a code that always differs from the sent one: adding 1 modulo 1000000 and padding
        // to six digits turns 123456 into 123457 and 999999 into 000000.
        val wrongCode = String.format("%06d", (PhoneAuthProvider.getInstance().lastSentCode!!.toInt() + 1) % 1000000)
        // The email is checked before sign-in, so fan@ is rejected with its own toast while the
        // wrong code is still pending.
        login.confirm(wrongCode, "fan@")
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast())
        login.type(R.id.recoveryEmail, "fan@example.com")
        login.click(R.id.phoneActionButton)
        // Only with a valid email does the wrong code reach sign-in, which fails with this toast.
        assertEquals("Error signing in to your account. Please try again.", ShadowToast.getTextOfLatestToast())

        assertFalse(login.isFinishing)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        // No private map was written, so a failed sign-in leaves the profile as it was seeded.
        assertNull(profile.get().result["private"])
    }

    @Test
    fun retryAfterAFailedSignInSignsInOnce() {
        FirebaseAuth.getInstance().signOut()
        val login = sendCode("3125550123")
        login.confirm(String.format("%06d", (PhoneAuthProvider.getInstance().lastSentCode!!.toInt() + 1) % 1000000), "fan@example.com")
        // Counts toasts after the first failed attempt, so the next click's toasts are measured on
        // their own.
        val toasts = ShadowToast.shownToastCount()
        login.click(R.id.phoneActionButton)
        assertEquals(toasts + 1, ShadowToast.shownToastCount()) // one sign-in, one "Error signing in"
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun cancel() {
        val login = startLogin()
        login.click(R.id.loginCancelButton)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
    }
}
