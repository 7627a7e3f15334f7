/*
 * Robolectric tests of SplashActivity, the app's entry for the launcher and for web links. Each
 * test starts Firebase providers first, then builds the splash from an intent made by splash(),
 * which can carry a link as data. withTeam signs in a user whose profile holds a team and always
 * signs them out again. open runs the splash and returns the intent it started. The tests check
 * where the splash sends each kind of user and link, which extras a link turns into, and the
 * upgrade dialog driven by a remote config value.
 */
package tv.dorsalia.rabbletv.splash

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.startProviders
import tv.dorsalia.rabbletv.visibleTexts
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.onboarding.OBActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.view.splash.SplashActivity

/** The start (SplashActivity, the launcher and the app's web links). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SplashTest {

    @Before
    fun start() {
        SoLoader.setInTestMode()
        // The providers must be started before any test builds the splash.
        startProviders()
    }

    private val auth = FirebaseAuth.getInstance()

    /**
     * With no link the data stays null, which is how a launcher start looks.
     */
    private fun splash(link: String? = null) =
            Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).setData(link?.let { Uri.parse(it) })

    /** Signs in a user whose profile holds a team, runs [block] and signs the user out again. */
    private fun withTeam(block: (String) -> Unit) {
        auth.signInAnonymously(); idle()
        val uid = auth.currentUser!!.uid
        val team = FirebaseFirestore.getInstance().collection("profiles").document(uid).collection("teams").document("NFL_GREEN_BAY_PACKERS")
        team.set(mapOf("id" to "NFL_GREEN_BAY_PACKERS", "name" to "Green Bay Packers"))
        // The team, the sign-in and idle() are undone in finally, so a failed assertion still
        // leaves the next test signed out.
        try { block(uid) } finally { team.delete(); auth.signOut(); idle() }
    }

    /** Starts the splash with [intent] and returns the last intent the start sends (Robolectric hands the last first). */
    private fun open(intent: Intent): Intent {
        // setup() runs the activity's lifecycle up to resumed, and idle() then lets its lookups
        // answer before the started intent is read.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        idle()
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun newInstallGoesToOnboardingAndAReturningUserToMain() {
        // A new install, with no one signed in, is sent to onboarding.
        assertTrue(launch(splash()) is OBActivity)

        auth.signInAnonymously(); idle()
        assertTrue(launch(splash()) is OBActivity)
        // An anonymous user with no team still gets onboarding, and afterwards no user is signed
        // in.
        assertNull(auth.currentUser)

        withTeam { uid ->
            assertTrue(launch(splash(), 1) is NavActivity)
            val topics = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0)
                    .getString("topic_operation_queue", "")!!
            // The pending topic operations are stored as one comma-separated string, and one of
            // them must name the user's uid.
            assertTrue(topics, topics.split(",").contains("S!user_$uid"))
        }
    }

    @Test
    fun linksOpenThePlace() = withTeam {
        val byId = open(splash("https://places.example/places/place_lakeview_tap"))
        // A link by place id is answered with an intent for Place2Activity.
        assertEquals(Place2Activity::class.java.name, byId.component!!.className)
        val place = Robolectric.buildActivity(Place2Activity::class.java, byId).setup().get()
        idle()
        val texts = visibleTexts(place.window.decorView)
        // The opened place shows its name and one of the two opening-hours texts.
        assertTrue(texts.toString(), "Lakeview Tap" in texts && ("Open Now" in texts || "Closed Now" in texts))

        // The Place parcelable's id; !! fails the test when the intent carries no place.
        fun placeOf(intent: Intent) = intent.getParcelableExtra<Place>(Place2Activity.ARG_PLACE)!!.id
        // A link by a name-style slug finds the same place.
        assertEquals("place_lakeview_tap", placeOf(open(splash("https://places.example/places/lakeview-tap"))))
        val offer = open(splash("https://places.example/places/place_lakeview_tap/offers/offer_lakeview_wings"))
        assertEquals("place_lakeview_tap", placeOf(offer))
        // An offer link opens the offer's place and passes the offer id as an extra.
        assertEquals("offer_lakeview_wings", offer.getStringExtra("ARG_OFFER_ID"))
        // An event link works both as the intent's data and as a "url" extra, and both resolve to
        // the place holding the event.
        for (event in listOf(open(splash("https://places.example/events/evt_loop_chi_gb")),
                open(splash().putExtra("url", "https://places.example/events/evt_loop_chi_gb")))) {
            assertEquals("place_loop_sports_lounge", placeOf(event))
            assertEquals("evt_loop_chi_gb", event.getStringExtra("ARG_EVENT_ID"))
        }
    }

    @Test
    fun aBuildBelowTheRemoteMinimumAsksForAnUpgrade() {
        val remote = FirebaseRemoteConfig.getInstance().serverValues
        // With a remote minimum at this value the splash stops at the upgrade dialog instead of
        // going on.
        remote["minimum_android_build"] = 229
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java, splash()).setup().get()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("This version of Dorsalia is no long supported. Would you like to upgrade?",
                    dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            // The positive button opens the store listing for the app's package.
            assertEquals(Uri.parse("market://details?id=tv.dorsalia.rabbletv"), shadowOf(splash).nextStartedActivity.data)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            // The negative button closes the splash.
            assertTrue(splash.isFinishing)
        } finally {
            // the stand-in keeps activated values: the next fetch must bring one that lets the start go on
            remote["minimum_android_build"] = 228
        }
        // With the minimum lowered back, a start that is not signed in goes on to onboarding.
        assertTrue(launch(splash()) is OBActivity)
        // Clearing the server values leaves no remote minimum for other tests.
        remote.clear()
    }
}
