/*
 * Walks a signed-out user through OBActivity's pager, and a signed-in user through
 * OnboardActivity, checking what each writes and where it leads. teamPage builds OBActivity and
 * clicks past the info page. From there the pager's current item tracks progress: 2 after a team
 * is picked and 3 on the city page. handedOver waits for NavActivity to start, then checks the
 * profile, the team document, the login analytics count and the started class, and returns the
 * location extra. Team and city searches appear as documents in the search collection, which the
 * tests count or inspect.
 */
package tv.dorsalia.rabbletv.onboarding

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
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
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.DorsaliaPrefs
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.idleUntil
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation.LocationMode
import tv.dorsalia.rabbletv.startProviders
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.onboarding.OBActivity
import tv.dorsalia.rabbletv.view.onboarding.OnboardActivity

/** OBActivity's pages (info, team, location, city) as a new user, to NavActivity. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class OnboardingTest {

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
        startProviders()
    }

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Logged events are pairs whose first element is the event name. Tests take a login count as a
     * baseline and compare against it rather than against zero.
     */
    private val events get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents

    private fun Activity.type(id: Int, text: String) { findViewById<TextView>(id).text = text; idle() }
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.pickFirst(list: Int) {
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
    }
    /**
     * Reads only the rows currently attached to the RecyclerView, in screen order, not every
     * adapter item.
     */
    private fun Activity.rows(list: Int, text: Int) = findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(text).text.toString() }
    }
    private val Activity.page get() = findViewById<ViewPager>(R.id.obFragmentPager).currentItem

    /** OBActivity, past the info page to the team page. */
    private fun teamPage() = Robolectric.buildActivity(OBActivity::class.java).setup().get().also { idle(); it.click(R.id.infoButton) }

    /** The location NavActivity is started with; the anonymous user's profile follows [teamId]; `login` logged. */
    private fun handedOver(ob: Activity, teamId: String, loginsBefore: Int): DorsaliaLocation {
        idleUntil { shadowOf(ob).peekNextStartedActivity() != null } // profile created on Rx's io thread
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The profile field and the team's document under profiles/<uid>/teams must both name the
        // chosen team.
        assertEquals(teamId, db.collection("profiles").document(uid).get().result["selectedTeamId"])
        assertTrue(db.collection("profiles/$uid/teams").document(teamId).get().result.exists())
        // Expects exactly one login event per hand-over, counted against the baseline taken before
        // the flow started.
        assertEquals(loginsBefore + 1, events.count { it.first == "login" })
        val next = shadowOf(ob).nextStartedActivity
        assertEquals(NavActivity::class.java.name, next.component!!.className)
        // The DorsaliaLocation travels as a parcelable extra; the !! fails the test if NavActivity
        // was started without one.
        return next.getParcelableExtra("ARG_SELECTED_LOCATION")!!
    }

    @Test
    fun teamAndCity() {
        val logins = events.count { it.first == "login" }
        val ob = teamPage()
        ob.type(R.id.obTeamEditText, "Gre")
        // Three letters are enough to search, and the result rows list the matching team names in
        // order.
        assertEquals(listOf("Green Bay Packers"), ob.rows(R.id.obTeamResults, R.id.teamSearchResultItemText))
        ob.type(R.id.obTeamEditText, "Chi")
        assertEquals(listOf("Chicago Bears", "Kansas City Chiefs"), ob.rows(R.id.obTeamResults, R.id.teamSearchResultItemText))
        // Picking a team moves the pager straight to the location page, index 2.
        ob.pickFirst(R.id.obTeamResults)
        assertEquals(2, ob.page)
        // Declining location leads to the city search page, index 3.
        ob.click(R.id.obLocationNotNow)
        assertEquals(3, ob.page)
        ob.type(R.id.obCityEditText, "Chic")
        assertEquals(listOf("Chicago, IL"), ob.rows(R.id.obCityResults, R.id.gplacePrimaryText))
        ob.pickFirst(R.id.obCityResults)

        val location = handedOver(ob, "NFL_CHICAGO_BEARS", logins)
        // A searched city gives a SEARCH-mode location with that city's coordinates, and the same
        // value is saved to DorsaliaPrefs.
        assertEquals(listOf("Chicago", 41.8781, -87.6298, LocationMode.SEARCH), listOf(location.name, location.lat, location.lng, location.mode))
        val saved = DorsaliaPrefs(ob).getLocation()
        assertEquals(listOf("Chicago", 41.8781, -87.6298, LocationMode.SEARCH), listOf(saved.name, saved.lat, saved.lng, saved.mode))
    }

    @Test
    fun defaultTeamWithLocationPermission() {
        val logins = events.count { it.first == "login" }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val ob = teamPage()
        // Skipping the team choice still hands over, with the default team id checked below.
        ob.click(R.id.obTeamNotNow)

        // location and city pages are skipped
        val location = handedOver(ob, "NFL_GREEN_BAY_PACKERS", logins)
        // No coordinates yet: the location is named Current and is in CURRENT mode.
        assertEquals(listOf("Current", LocationMode.CURRENT), listOf(location.name, location.mode))
        val nav = Robolectric.buildActivity(NavActivity::class.java, shadowOf(ob).nextStartedActivity).setup().get()
        // The provider name is only a label; the values 41.94 and -87.65 must reappear as lat and
        // lon in the search request.
        nav.onLocationChanged(Location("fused").apply { latitude = 41.94; longitude = -87.65 })
        idle()
        // the watch-party tab searches near the fix
        assertTrue(db.collection("search").get().result.any {
            it["req"] == mapOf("type" to "watch", "team" to "NFL_GREEN_BAY_PACKERS", "lat" to 41.94, "lon" to -87.65) })
    }

    @Test
    fun shortTextSearchesNothingAndRefusedPermissionLeadsToCities() {
        // Takes a baseline count of search documents, to show that the short text below adds none.
        val searches = db.collection("search").get().result.size()
        val ob = teamPage()
        ob.type(R.id.obTeamEditText, "Ch")
        // Two letters write no search request and keep the results list hidden, while the
        // three-letter query below does search.
        assertEquals(searches, db.collection("search").get().result.size())
        assertEquals(View.GONE, ob.findViewById<View>(R.id.obTeamResults).visibility)

        ob.type(R.id.obTeamEditText, "Chi")
        ob.pickFirst(R.id.obTeamResults)
        ob.click(R.id.obLocationButton)
        // The location button requests only ACCESS_FINE_LOCATION, and the test answers that
        // request itself with a denial.
        val asked = shadowOf(ob).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        ob.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // A refusal lands on the city page. No user exists yet, because the hand-over that creates
        // one has not happened.
        assertEquals(3, ob.page)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /** OnboardActivity (the same job on one screen) as a signed-in user: no match, clear, a pick, Next. */
    @Test
    fun onboardActivitySavesTheTeamOfASignedInUser() {
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        db.collection("profiles").document(uid).set(mapOf("uid" to uid))
        val controller = Robolectric.buildActivity(OnboardActivity::class.java).setup()
        val ob = controller.get()
        ob.type(R.id.teamSelectEditText, "Zzz")
        // A query with no match ends loading and shows the clear button.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(R.id.onboardLoadingProgress, R.id.onboardClearTeam).map { ob.findViewById<View>(it).visibility })
        ob.click(R.id.onboardClearTeam)
        ob.type(R.id.teamSelectEditText, "Chi")
        val searches = db.collection("search").get().result.size()
        ob.pickFirst(R.id.teamResults)
        assertEquals(searches, db.collection("search").get().result.size()) // the team's name starts no search
        ob.click(R.id.onboardingNext)
        // Next saves the team and starts NavActivity; the test waits for the activity to finish
        // before reading the profile.
        idleUntil { ob.isFinishing }
        assertEquals("NFL_CHICAGO_BEARS", db.collection("profiles").document(uid).get().result["selectedTeamId"])
        assertTrue(db.collection("profiles/$uid/teams").document("NFL_CHICAGO_BEARS").get().result.exists())
        assertEquals(NavActivity::class.java.name, shadowOf(ob).nextStartedActivity.component!!.className)
        controller.destroy() // takes its auth listener off the shared Auth stand-in
    }
}
