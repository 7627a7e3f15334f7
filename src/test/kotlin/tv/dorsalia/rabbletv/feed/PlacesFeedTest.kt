/*
 * Drives MainActivity's places feed end to end. fan() signs in and writes a profile whose team is
 * the Packers, start() builds the activity, and fix() hands it a location in Lakeview; the tests
 * then read the rows by their name views. idle(), often called twice, lets Firestore and Rx
 * results posted to the main looper reach the views, and until() adds real sleeps for io-thread
 * work. The five Chicago-area places are expected in the store already, in the order asserted.
 * Signing out after each test means the next test starts with no user.
 */
package tv.dorsalia.rabbletv.feed

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.view.dialogs.SearchDialogFragment
import tv.dorsalia.rabbletv.view.main.MainActivity
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity

/** The places feed in MainActivity, as the geofence notification opens it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlacesFeedTest {
    /**
     * Getters, so each use reads the current application and Firestore instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** A Packers fan (signed in through [signIn]) whose profile selects the Packers. */
    private fun fan(signIn: () -> Unit): String {
        // Sign-in completes on the looper, so the uid is read only after idle().
        signIn(); idle()
        val uid = FirebaseAuth.getInstance().uid!!
        db.collection("profiles").document(uid).set(mapOf("uid" to uid, "selectedTeamId" to "NFL_GREEN_BAY_PACKERS"))
        db.collection("profiles/$uid/teams").document("NFL_GREEN_BAY_PACKERS").set(mapOf("id" to "NFL_GREEN_BAY_PACKERS", "name" to "Green Bay Packers"))
        return uid
    }

    /**
     * Two idles, because results delivered in the first pass can post more work that needs a
     * second.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(); idle() }

    /** A fix in Lakeview (Chicago), as Play services delivers it. */
    private fun fix(activity: MainActivity) = activity.also {
        // Called directly, as the location provider would call it.
        it.onLocationChanged(Location("fused").apply { latitude = 41.95; longitude = -87.65 }); idle(); idle()
    }

    /**
     * Only the rows the RecyclerView has laid out as children, not every adapter item.
     */
    private fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.homeFeedPlaces).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun names(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.placeItemName).text.toString() }

    /**
     * Matches on a result's team text, or else its place text; if nothing starts with prefix,
     * first() throws.
     */
    private fun clickText(group: ViewGroup, prefix: String) = (0 until group.childCount).map { group.getChildAt(it) }.first {
        (it.findViewById<TextView>(R.id.teamSearchResultItemText) ?: it.findViewById(R.id.gplacePrimaryText)).text.startsWith(prefix)
    }.performClick()

    /** Lets the io threads (Rx, the prefs write) hand back to the main looper until [done]. */
    private fun until(done: () -> Boolean) = repeat(100) { if (done()) return; Thread.sleep(20); idle() }

    @Test
    fun feedNearTheFixNarrowsByFilterAndOpensAPlace() {
        fan { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("j14-feed", null)) }
        // Granted before start(), so the feed uses the fix; without it the feed opens the search
        // dialog, as searchDialogSavesTeamAndCity shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = fix(start())
        // The order here is what the filter and the row click below index into.
        assertEquals(listOf("Lakeview Tap", "Wicker Park Pub", "Loop Sports Lounge", "South Loop Grill", "Evanston Alehouse"), names(activity))

        // The official filter keeps two of the five places.
        activity.findViewById<View>(R.id.placeFilterOfficialBar).performClick()
        idle(); idle()
        screenshot(activity, "places-feed-official")
        assertEquals(listOf("Lakeview Tap", "Loop Sports Lounge"), names(activity))

        // Row 1 after filtering is Loop Sports Lounge, and tapping it must start Place2Activity.
        rows(activity)[1].performClick()
        idle()
        assertEquals(Place2Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun currentLocationAfterACityTakesTheFeedBackToTheFix() {
        fan { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("j14-current", null)) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = fix(start())
        // Opens the search dialog from the toolbar, lets pick choose a result and applies it with
        // the search button.
        fun search(pick: (Dialog) -> Unit) {
            activity.findViewById<View>(R.id.eventsToolbar).performClick()
            idle()
            // The tag is the class's toString(), which includes the "class " prefix, so the same
            // expression has to be used to find the fragment.
            val dialog = (activity.supportFragmentManager.findFragmentByTag(SearchDialogFragment::class.java.toString()) as DialogFragment).dialog
            dialog.findViewById<EditText>(R.id.locationSearchText).requestFocus()
            idle()
            pick(dialog)
            dialog.findViewById<View>(R.id.searchActionButton).performClick()
            idle(); idle()
        }
        // Types one character at a time with an idle after each, so every text change is handled
        // before the Evanston result is tapped.
        search { "Evanston".forEach { c -> it.findViewById<EditText>(R.id.locationSearchText).append(c.toString()); idle() }; clickText(it.findViewById(R.id.results), "Evanston"); idle() }
        assertEquals("Evanston Alehouse", names(activity).first())

        // Choosing current location relabels the filter and brings back the fix's order.
        search { it.findViewById<View>(R.id.currentLocationResult).performClick(); idle() }
        assertEquals("Current Location", activity.findViewById<TextView>(R.id.locationFilterLabel).text.toString())
        assertEquals("Lakeview Tap", names(activity).first())
    }

    @Test
    fun searchDialogSavesTeamAndCity() {
        fan { FirebaseAuth.getInstance().signInAnonymously() }
        // No location access and no saved city: the feed opens the search dialog itself.
        val activity = start()
        // Read right after start(): the feed opened the dialog on its own while starting.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(SearchDialogFragment::class.java.toString()) as DialogFragment).dialog
        dialog.findViewById<EditText>(R.id.teamSearchText).setText("Bears")
        idle()
        clickText(dialog.findViewById(R.id.results), "Chicago Bears")
        idle()
        "Evanston".forEach { dialog.findViewById<EditText>(R.id.locationSearchText).append(it.toString()); idle() }
        clickText(dialog.findViewById(R.id.results), "Evanston")
        idle()
        dialog.findViewById<View>(R.id.searchActionButton).performClick()
        idle(); idle()

        // The team filter shows the text that was typed, not the team's full name.
        assertEquals("Bears", activity.findViewById<TextView>(R.id.teamFilterLabel).text.toString())
        assertEquals("Evanston", activity.findViewById<TextView>(R.id.locationFilterLabel).text.toString())
        assertEquals("Evanston Alehouse", names(activity).first())
        // The city is kept (on an io thread) and the next start reads it.
        val prefs = app.getSharedPreferences(DorsaliaApp::class.java.name, Context.MODE_PRIVATE)
        // Waits for the io-thread write, since otherwise the second start could read preferences
        // before the city is saved.
        until { prefs.contains(app.getString(R.string.prefsLastCityName)) }
        // A second MainActivity stands for the next launch and must open on the saved city.
        val next = start()
        assertEquals("Evanston", next.findViewById<TextView>(R.id.locationFilterLabel).text.toString())
        assertEquals("Evanston Alehouse", names(next).first())
    }

    @Test
    fun likeAsksAnonymousToSignInThenLikesOnce() {
        // The uid is kept so this fan's likes can be counted at the end.
        val uid = fan { FirebaseAuth.getInstance().signInAnonymously() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = fix(start())
        var restart: Intent? = null
        // As an anonymous user, the bookmark tap starts LoginActivity for a result instead of
        // liking.
        rows(activity)[0].findViewById<View>(R.id.placeItemBookmarked).performClick()
        idle()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity.LOGIN_FOR_LIKE_MAIN_RC, login.requestCode)

        // Linking a Google credential turns the anonymous user into a signed-in one with the same
        // uid.
        FirebaseAuth.getInstance().currentUser!!.linkWithCredential(GoogleAuthProvider.getCredential("j14-like", null))
        idle()
        // The OK result lets the pending like go ahead, which shows a toast and restarts
        // MainActivity.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        // takeIf skips other activities started along the way and stores the restart intent once
        // it appears.
        until { shadowOf(activity).nextStartedActivity?.takeIf { it.component!!.className == MainActivity::class.java.name }?.also { restart = it } != null }
        assertTrue(ShadowToast.showedToast("Liked Lakeview Tap"))

        // The like restarts the feed; a second like of the same place is refused, and a later
        // change of the fan's teams adds no like either.
        val restarted = fix(start(restart!!))
        rows(restarted)[0].findViewById<View>(R.id.placeItemBookmarked).performClick()
        // A second team changes the fan's teams; the count below shows this adds no like.
        db.collection("profiles/$uid/teams").document("NFL_CHICAGO_BEARS").set(mapOf("id" to "NFL_CHICAGO_BEARS", "name" to "Chicago Bears"))
        // Real sleeps, so io-thread work from the second tap and the team write can finish.
        repeat(10) { Thread.sleep(20); idle() }
        // -1 stays if the query never completes, which fails the check instead of passing on zero.
        var count = -1
        db.collection("takes").whereEqualTo("like", true).whereEqualTo("place.id", "place_lakeview_tap").whereEqualTo("fan.uid", uid)
                .get().addOnSuccessListener { count = it.size() }
        idle()
        assertEquals(1, count)
    }
}
