/*
 * Robolectric tests of the location, team and place choices in NavActivity, for a user whose
 * selected team is Green Bay and who starts in Chicago. Before each test, openNavInChicago signs
 * in with a fixed Google credential, writes the profile and team through write, and launches
 * NavActivity with a searched Chicago location. write records each path, so cleanUp can delete
 * them all and then sign out. The helpers find views in the activity or in dialog fragments tagged
 * by class name. The tests then check what reaches the tabs: the header texts, the saved location
 * and the names in the place lists.
 */
package tv.dorsalia.rabbletv.watch

import android.Manifest
import android.location.Location
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.DorsaliaPrefs
import tv.dorsalia.rabbletv.doc
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.dialogs.SearchCityDialogFragment
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamDialogFragment
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.onboarding.SearchPlaceFragment
import tv.dorsalia.rabbletv.view.place.Place2Activity

/** The location, team and place choices NavActivity opens, for a Packers fan in Chicago. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChoicesTest {
    /**
     * Every document path the test created, deleted in cleanUp so the fixed account starts each
     * run with only the setup data.
     */
    private val written = ArrayList<String>()
    private lateinit var activity: NavActivity

    private fun write(path: String, data: Map<String, Any?>) {
        doc(path).set(data)
        written += path
    }

    @Before
    fun openNavInChicago() {
        SoLoader.setInTestMode()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("j5-choices", null))
        idle()
        val uid = FirebaseAuth.getInstance().uid
        // The profile's selectedTeamId matches the team written next, so the watch party tab
        // starts on that team.
        write("profiles/$uid", mapOf("selectedTeamId" to "NFL_GREEN_BAY_PACKERS"))
        write("profiles/$uid/teams/NFL_GREEN_BAY_PACKERS", mapOf("id" to "NFL_GREEN_BAY_PACKERS", "name" to "Green Bay Packers"))
        // SEARCH mode marks Chicago as a searched city rather than the device position.
        val chicago = DorsaliaLocation().apply { name = "Chicago"; lat = 41.8781; lng = -87.6298; mode = DorsaliaLocation.LocationMode.SEARCH }
        activity = launch(NavActivity.newIntent(RuntimeEnvironment.getApplication(), chicago)) as NavActivity
    }

    @After
    fun cleanUp() {
        // Documents are deleted before sign-out, and idle() runs last so both finish before the
        // next test.
        written.forEach { doc(it).delete() }
        FirebaseAuth.getInstance().signOut()
        idle()
    }

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    private fun click(id: Int) = click(activity.findViewById<View>(id))

    private fun touch(id: Int) {
        // A lone ACTION_DOWN at (0, 0) with times 0 is sent instead of performClick, because the
        // search fields open their dialogs on touch.
        activity.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle()
    }

    /**
     * Dialogs are found by their class's canonical name as tag; view!! fails the test if the
     * dialog has no view yet.
     */
    private fun <T : View> inDialog(dialog: Class<*>, id: Int): T =
            (activity.supportFragmentManager.findFragmentByTag(dialog.canonicalName) as DialogFragment).view!!.findViewById(id)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads one TextView from each row attached to the list, in screen order.
     */
    private fun names(list: RecyclerView, textId: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }

    private fun watchPartyNames() = names(activity.findViewById(R.id.watchPartyPlacesRecycler), R.id.placeItemName)

    @Test
    fun aCityTheCurrentLocationOrEverywhereIsSavedAndPushedToTheTabs() {
        val city = SearchCityDialogFragment::class.java
        click(R.id.homeCurrentLocationContainer)
        // Kept so that its adapter's search text can be checked after the pick.
        val dialog = activity.supportFragmentManager.findFragmentByTag(city.canonicalName) as SearchCityDialogFragment
        inDialog<EditText>(city, R.id.locationSearchText).setText("Evan")
        idle()
        val cities = inDialog<RecyclerView>(city, R.id.cityResults)
        // Typing "Evan" gives one city result.
        assertEquals(listOf("Evanston, IL"), names(cities, R.id.gplacePrimaryText))
        click(cities.getChildAt(0))
        assertEquals("Evan", dialog.searchAdapter.searchText) // the picked name is not searched
        assertEquals("Evanston", text(R.id.homeCurrentLocationText))
        // The choice is also saved, so a new DorsaliaPrefs reads it back.
        assertEquals("Evanston", DorsaliaPrefs(activity).getLocation().name)
        // The watch party and nearby tabs are reloaded for Evanston.
        assertEquals(listOf("Lakeview Tap", "Loop Sports Lounge"), watchPartyNames())
        assertEquals("Evanston Alehouse", names(activity.findViewById(R.id.nearbyPlacesRecycler), R.id.placeItemName)[0])

        // The current location: permission granted, then a fix in Green Bay
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.homeCurrentLocationContainer)
        click(inDialog<View>(city, R.id.currentLocationResult))
        // The location update is delivered by calling the listener directly, placing the user in
        // Green Bay.
        activity.onLocationChanged(Location("fused").apply { latitude = 44.5013; longitude = -88.0600 })
        idle()
        assertEquals("Current", text(R.id.homeCurrentLocationText))
        // Current location is saved as CURRENT mode, not as a city.
        assertEquals(DorsaliaLocation.LocationMode.CURRENT, DorsaliaPrefs(activity).getLocation().mode)
        // Only the one place near Green Bay is listed.
        assertEquals(listOf("Titletown Taproom"), watchPartyNames())

        // Everywhere: the team's places by name, with the town in place of the distance
        click(R.id.homeCurrentLocationContainer)
        click(inDialog<View>(city, R.id.cityEverywhereLocationResult))
        assertEquals("All", text(R.id.homeCurrentLocationText))
        val list = activity.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)
        // Everywhere lists all three of the team's places.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(listOf("Lakeview Tap", "Loop Sports Lounge"), watchPartyNames().take(2))
        // In this mode the distance column shows the town, here the same for every visible row.
        assertEquals(listOf("Chicago, IL"), names(list, R.id.placeItemDistance).distinct())
    }

    @Test
    fun myTeamsOrATeamSearchPicksTheWatchPartysTeam() {
        // A team with 30 places in Chicago, so that its list pages after the search it starts
        val team = mapOf("id" to "J5_TEAM", "name" to "Rabble Testers")
        write("teams/J5_TEAM", team)
        // Thirty places step 0.003 degrees north from the Chicago point, so bar 01 is nearest and
        // bar 30 is 0.09 degrees away; the padded numbers keep names in number order.
        for (i in 1..30) write("places/j5_bar_%02d".format(i), mapOf("name" to "Testers Bar %02d".format(i), "city" to "Chicago",
                "coordinates" to mapOf("geo" to GeoPoint(41.8781 + i * 0.003, -87.6298)), "claimedPlace" to mapOf("officialTeams" to mapOf("J5_TEAM" to team))))
        click(R.id.navigation_watch_party)
        // Before the search the Chicago list shows the user's own team's places.
        assertEquals(listOf("Loop Sports Lounge", "Lakeview Tap"), watchPartyNames())

        val teams = SearchTeamDialogFragment::class.java
        touch(R.id.homeTeamSearchEditText)
        val results = inDialog<RecyclerView>(teams, R.id.results)
        // An empty search lists the user's own teams.
        assertEquals(listOf("Green Bay Packers"), names(results, R.id.teamSearchResultItemText))
        inDialog<EditText>(teams, R.id.teamSearchText).setText("Rabble")
        idle()
        // Typing "Rabble" finds the team written above.
        assertEquals(listOf("Rabble Testers"), names(results, R.id.teamSearchResultItemText))
        // Focus on the list, then back on the field, keeps the results
        results.requestFocus()
        // Moving focus to the list and back must not clear or rerun the search.
        inDialog<EditText>(teams, R.id.teamSearchText).requestFocus()
        idle()
        assertEquals(listOf("Rabble Testers"), names(results, R.id.teamSearchResultItemText))
        click(results.getChildAt(0))

        // The picked team's name moves into the header field.
        assertEquals("Rabble Testers", text(R.id.homeTeamSearchEditText))
        // The nearest of the thirty bars comes first.
        assertEquals("Testers Bar 01", watchPartyNames()[0])
        val list = activity.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)
        list.scrollBy(0, 100000)
        idle()
        // Scrolling to the end loads the later pages until all 30 places are in the adapter.
        assertEquals(30, list.adapter!!.itemCount)
    }

    @Test
    fun aPlaceSearchOpensThePlace() {
        click(R.id.navigation_nearby)
        touch(R.id.homePlaceSearchEditText)
        inDialog<EditText>(SearchPlaceFragment::class.java, R.id.spPlaceEditText).setText("loop")
        idle()
        // A second query typed after the first; only the latest one's results must show.
        inDialog<EditText>(SearchPlaceFragment::class.java, R.id.spPlaceEditText).setText("lake")
        idle()
        val results = inDialog<RecyclerView>(SearchPlaceFragment::class.java, R.id.spPlaceResults)
        // Only the match for "lake" is listed.
        assertEquals(listOf("Lakeview Tap"), names(results, R.id.dorsaliaPlaceSearchResultItemText))
        click(results.getChildAt(0))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Place2Activity::class.java.name, opened.component!!.className)
        // The started intent carries the picked place as its Place parcelable.
        assertEquals("place_lakeview_tap", opened.getParcelableExtra<Place>(Place2Activity.ARG_PLACE)!!.id)
    }

    @Test
    fun aPlaceSearchClosedBeforeItsResults() {
        click(R.id.navigation_nearby)
        touch(R.id.homePlaceSearchEditText)
        inDialog<EditText>(SearchPlaceFragment::class.java, R.id.spPlaceEditText).setText("lake")
        // Cancel is clicked straight after typing, before idle() lets the search answer.
        click(inDialog<View>(SearchPlaceFragment::class.java, R.id.cancel_bar_Search))
        // The search fragment is gone and the late answer does not bring it back.
        assertNull(activity.supportFragmentManager.findFragmentByTag(SearchPlaceFragment::class.java.canonicalName))
    }
}
