/*
 * Checks under Robolectric that NavActivity's watch-party tab lists the places of the profile's
 * selectedTeamId. It covers their order, distance and game-day special, paging, the zero state and
 * the login round trip for an anonymous bookmark. Each test writes its teams, games, places or
 * events with write() before openWatchParty signs in, writes the profile, launches in Chicago and
 * switches tab. Native graphics and a fixed 360x640dp xhdpi configuration give the screenshot and
 * the laid-out rows a fixed size.
 */
package tv.dorsalia.rabbletv.watch

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.doc
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.main.PlaceFeedAdapter
import tv.dorsalia.rabbletv.view.place.Place2Activity
import java.util.Calendar

/** The watch-party tab, for the profile's team in Chicago. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WatchPartyTest {
    private val written = ArrayList<String>()

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun cleanUp() {
        written.forEach { doc(it).delete() }
        FirebaseAuth.getInstance().signOut()
        idle()
    }

    /**
     * The set task is not awaited; the path is recorded either way, so cleanUp deletes it.
     */
    private fun write(path: String, data: Map<String, Any?>) {
        doc(path).set(data)
        written += path
    }

    /** Signs [user] in (anonymously when null), gives it [teamId] and opens the watch-party tab in Chicago. */
    private fun openWatchParty(teamId: String, user: String?): NavActivity {
        val auth = FirebaseAuth.getInstance()
        // Under stubs, an anonymous sign-in always gets a fresh uid, while a credential reuses the
        // uid its account got first.
        if (user == null) auth.signInAnonymously() else auth.signInWithCredential(GoogleAuthProvider.getCredential(user, null))
        idle()
        // This needs auth.uid, so it comes after the sign-in and idle(); it comes before the
        // launch so the tab opens with this team.
        write("profiles/${auth.uid}", mapOf("selectedTeamId" to teamId))
        val chicago = DorsaliaLocation().apply { name = "Chicago"; lat = 41.8781; lng = -87.6298; mode = DorsaliaLocation.LocationMode.SEARCH }
        val activity = launch(NavActivity.newIntent(RuntimeEnvironment.getApplication(), chicago)) as NavActivity
        activity.findViewById<View>(R.id.navigation_watch_party).performClick()
        idle()
        return activity
    }

    @Test
    fun listsTheTeamsPlacesNearestFirstWithTheGameDaySpecialAndPages() {
        // The team's next game is on a Sunday; 30 of its places north of the Loop, 0.2 miles apart
        val team = mapOf("id" to "J5_TEAM", "name" to "Rabble Testers", "colors" to listOf("1D428A"))
        write("teams/J5_TEAM", team)
        // Worked example, in a locale whose week starts on Sunday: on a Wednesday, adding 7 days
        // gives next Wednesday, and setting SUNDAY moves back 3 days to that week's Sunday, 4 days
        // from today. Any start day gives a Sunday 1 to 7 days ahead, at 13:00.
        val sunday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 7); set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); set(Calendar.HOUR_OF_DAY, 13) }
        write("games/j5_game", mapOf("team1" to team, "activeStart" to sunday.time, "isTba" to false))
        // Each bar is 0.003 degrees of latitude further north, about 0.2 miles, so bar 01 is 0.2
        // miles away, bar 02 is 0.4 and bar 30 is about 6.2. Specials are keyed by weekday, and
        // the game falls on a Sunday.
        for (i in 1..30) write("places/j5_bar_%02d".format(i), mapOf("name" to "Testers Bar %02d".format(i), "city" to "Chicago", "state" to "IL",
                "coordinates" to mapOf("geo" to GeoPoint(41.8781 + i * 0.003, -87.6298)), "claimed" to true,
                "claimedPlace" to mapOf("officialTeams" to mapOf("J5_TEAM" to team), "specials" to mapOf("sunday" to "$2 drafts", "monday" to "Wings"))))

        val activity = openWatchParty("J5_TEAM", "j5-watch")
        screenshot(activity, "watch-party")
        val list = activity.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)
        // getChildAt counts laid-out children, so row 0 is the top visible row, which is adapter
        // position 0 only while the list is at its start.
        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Testers Bar 01", "0.2 miles away", "Gameday Special $2 drafts", "Testers Bar 02", "0.4 miles away"),
                listOf(text(0, R.id.placeItemName), text(0, R.id.placeItemDistance), text(0, R.id.Gameday_Special), text(1, R.id.placeItemName), text(1, R.id.placeItemDistance)))
        // The first page holds 25 rows; after scrolling there are 30, the written bars and no seed
        // place.
        assertEquals(25, list.adapter!!.itemCount)
        list.scrollBy(0, 100000)
        idle()
        assertEquals(30, list.adapter!!.itemCount)
        // This scrolls again so the row at the last adapter position is laid out;
        // findViewHolderForAdapterPosition gives null for a row that is not.
        list.scrollBy(0, 100000)

        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Place2Activity::class.java.name, opened.component!!.className)
        assertEquals("Testers Bar 30", opened.getParcelableExtra<Place>(Place2Activity.ARG_PLACE)!!.name)

        // A later change to a paged row adds no row; one to the first page redraws that page
        val res = (list.adapter as PlaceFeedAdapter).lastDoc!!.reference.path.substringBeforeLast('/')
        doc("$res/j5_bar_30").update(mapOf("seen" to true))
        idle()
        assertEquals(30, list.adapter!!.itemCount)
        // j5_bar_30 is on the second page and j5_bar_01 is on the first; after both updates the
        // count stays 30 and the top rows keep their distance order.
        doc("$res/j5_bar_01").update(mapOf("seen" to true))
        idle()
        list.scrollToPosition(0)
        idle()
        assertEquals(listOf("Testers Bar 01", "Testers Bar 02"), listOf(text(0, R.id.placeItemName), text(1, R.id.placeItemName)))
    }

    @Test
    fun showsTheZeroStateWithAMailButtonWhenNoOfficialPlaceIsNear() {
        // A nearby place shows the Lions' game, but none is their official bar
        write("events/j5_lions_game", mapOf("place" to mapOf("id" to "place_wicker_park_pub"), "team" to mapOf("id" to "NFL_DETROIT_LIONS"),
                "eventStartDate" to java.util.Date(System.currentTimeMillis() + 86400000)))
        // The Lions event starts 86,400,000 ms (one day) from now and is written before
        // openWatchParty, so the tab loads with it present.
        val activity = openWatchParty("NFL_DETROIT_LIONS", "j5-zero")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.Zero_layout).visibility)
        assertEquals("Holy smokes. We don't have any Detroit Lions bars in this town yet.",
                activity.findViewById<TextView>(R.id.zero_state_current_1).text.toString())
        activity.findViewById<View>(R.id.EmailDan).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun anAnonymousUserSignsInBeforeTheBookmarkIsWritten() {
        val activity = openWatchParty("NFL_GREEN_BAY_PACKERS", null)
        val list = activity.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)
        // While the user is anonymous, the bookmark click starts LoginActivity for a result
        // instead of writing the bookmark.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeItemBookmarked).performClick()
        idle()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)

        // LoginActivity links the anonymous user to the account it signs in with, then answers OK
        val user = FirebaseAuth.getInstance().currentUser!!
        // Under stubs, linkWithCredential keeps the uid and clears isAnonymous, so the bookmark
        // path below uses the uid the user had before login.
        user.linkWithCredential(GoogleAuthProvider.getCredential("j5-bookmark", null))
        idle()
        // receiveResult answers the request recorded in login with RESULT_OK, and that answer is
        // what lets the app go on to write the bookmark.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        idle()
        val bookmark = "profiles/${user.uid}/places/place_loop_sports_lounge"
        written += bookmark
        assertEquals("Loop Sports Lounge", doc(bookmark).get().result.get("name"))
    }
}
