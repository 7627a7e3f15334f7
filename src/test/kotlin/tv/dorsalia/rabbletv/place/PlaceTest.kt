/*
 * Exercises Place2Activity for seeded places, rendered with native graphics at a fixed 360×640 dp
 * xhdpi configuration. Tests sign in with a Google credential, open a place by id and read
 * Firestore documents through doc. Tests that write events, votes or bookmarks delete them again.
 * signInThroughLogin plays the login screen's part: it takes the activity's pending
 * start-for-result, signs the account in directly and returns RESULT_OK.
 */
package tv.dorsalia.rabbletv.place

import android.app.Activity
import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.visibleTexts
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** The place screen of a seeded claimed place, its fan-score votes, bookmark and share. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlaceTest {
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = auth.signOut()

    private fun signIn(account: String) = auth.signInWithCredential(GoogleAuthProvider.getCredential(account, null)).also { idle() }

    private fun openPlace(id: String) = launch(Intent(RuntimeEnvironment.getApplication(), Place2Activity::class.java)
            .putExtra(Place2Activity.ARG_PLACE_ID, id), 0) as Place2Activity

    /**
     * Splits at the last slash: places/place_lakeview_tap/fanScore/score_friendly_staff reads
     * document score_friendly_staff in collection places/place_lakeview_tap/fanScore.
     */
    private fun doc(path: String) = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/'))
            .document(path.substringAfterLast('/')).get().result

    /** The login screen the place screen started for a result hands back a signed-in [account]. */
    private fun signInThroughLogin(activity: Activity, account: String) {
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // Drops the same intent from the plain started-activity queue, so later
        // nextStartedActivity calls in a test do not return the login intent.
        shadowOf(activity).nextStartedActivity
        signIn(account)
        // Returns the result under the request code the place screen used, so its onActivityResult
        // sees a successful login.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        idle()
    }

    @Test
    fun placeScreenShowsDetailsAndTabs() {
        signIn("place-fan")
        val activity = openPlace("place_lakeview_tap")
        assertTrue(screenshot(activity, "place").containsAll(listOf("Lakeview Tap", "3530 N Clark St, Chicago", "Green Bay Packers", "Great TV's", "12 points")))
        // Collapsed at once, without animation, before the tabs are read.
        activity.findViewById<AppBarLayout>(R.id.placeAppBar).setExpanded(false, false)
        val tabs = activity.findViewById<TabLayout>(R.id.placeDetailsTabLayout)
        assertEquals(listOf("What's Up", "TV Schedule", "About"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val shown = listOf("Green Bay Packers Watch Party", "Chicago Bears", "About Lakeview Tap")
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            idle()
            assertTrue(screenshot(activity, "place-tab$i").contains(shown[i]))
        }
    }

    @Test
    fun tvScheduleListsTheDaysMorningGameAddedInTheAfternoon() {
        // The JVM default zone is saved here and restored in finally, because setDefault changes
        // it for every later test. With a UTC hour of 9 the offset is 15 − 9 = +6, giving GMT+6;
        // with a UTC hour of 20 it is GMT-5.
        val zone = TimeZone.getDefault()
        // A zone where it is now 15:xx
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))))
        try {
            signIn("schedule-fan")
            val activity = openPlace("place_wicker_park_pub")
            val zeroState = activity.findViewById<View>(R.id.tvZeroState)
            // The pub has no games yet, so the schedule shows its empty state.
            assertEquals(View.VISIBLE, zeroState.visibility)
            val game = doc("events/evt_lakeview_chi_gb").toObject(Any::class.java) as Map<String, Any?>
            // Sets 00:30 today in the shifted zone, so the game starts in the morning of a day
            // that is already in its afternoon.
            val morning = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 30) }.time
            val added = FirebaseFirestore.getInstance().collection("events").document("evt_wicker_morning")
            // Copies a seeded game and moves it to the pub and to the morning start; the open
            // schedule picks up the new document without being reopened.
            added.set(game + mapOf("place" to mapOf("id" to "place_wicker_park_pub", "name" to "Wicker Park Pub"), "eventStartDate" to morning))
            idle()
            assertEquals(View.GONE, zeroState.visibility)
            // Expects exactly one game, the one just added, even though its start time has passed.
            assertEquals(1, activity.findViewById<RecyclerView>(R.id.upcomingGames).adapter!!.itemCount)
            added.delete()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun eachGameOnTheTvScheduleShowsItsDay() {
        val team = mapOf("id" to "NFL_CHICAGO_BEARS", "name" to "Chicago Bears", "hasStats" to true)
        val games = (0..9).map { i ->
            val start = Date(System.currentTimeMillis() + i * 3 * 24 * 3600 * 1000L) // today, then every third day
            FirebaseFirestore.getInstance().collection("events").document("j9_game_$i").also { it.set(mapOf("place" to mapOf("id" to "place_south_loop_grill"),
                    "eventStartDate" to start, "statsGameData" to mapOf("activeStart" to start, "team1" to team, "team2" to team))) }
        }
        try {
            signIn("schedule-reader")
            val activity = openPlace("place_south_loop_grill")
            activity.findViewById<AppBarLayout>(R.id.placeAppBar).setExpanded(false, false)
            activity.findViewById<TabLayout>(R.id.placeDetailsTabLayout).getTabAt(1)!!.select()
            idle()
            val list = activity.findViewById<RecyclerView>(R.id.upcomingGames)
            list.scrollBy(0, 100000)
            idle()
            val dayShown = { row: View -> listOf(R.id.gameScheduleDate, R.id.gameScheduleRelativeTime).count { row.findViewById<View>(it).visibility == View.VISIBLE } }
            // Every row on screen shows exactly one of the date or the relative time, never both
            // and never neither.
            assertEquals(listOf(1), (0 until list.childCount).map { dayShown(list.getChildAt(it)) }.distinct())
        } finally {
            games.forEach { it.delete() }
        }
    }

    @Test
    fun aVoteCountsOnceAndASecondVoteIsRefused() {
        val score = "places/place_lakeview_tap/fanScore/score_friendly_staff"
        // Finds the fan-score row by its visible text, not by its position.
        fun clickFriendlyStaff(activity: Activity) {
            val list = activity.findViewById<RecyclerView>(R.id.placeFanScoreItems)
            (0 until list.childCount).map { list.getChildAt(it) }.first { "Friendly Staff" in visibleTexts(it) }.performClick()
            idle()
        }
        signIn("voter")
        val uid = auth.uid
        clickFriendlyStaff(openPlace("place_lakeview_tap"))
        assertEquals(listOf(1L, listOf(uid)), listOf(doc(score)["points"], doc(score)["uids"]))

        // Anonymous on another visit: the vote waits for sign-in, and the account has voted already.
        auth.signOut()
        auth.signInAnonymously()
        idle()
        val activity = openPlace("place_lakeview_tap")
        clickFriendlyStaff(activity)
        // The anonymous click started the login screen. Signing in as the same account must leave
        // points and uids unchanged.
        signInThroughLogin(activity, "voter")
        assertEquals(listOf(1L, listOf(uid)), listOf(doc(score)["points"], doc(score)["uids"]))
        doc(score).reference.delete()
    }

    @Test
    fun anAnonymousBookmarkIsWrittenAfterSignIn() {
        auth.signInAnonymously()
        idle()
        val activity = openPlace("place_loop_sports_lounge")
        shadowOf(activity).clickMenuItem(R.id.likePlace)
        signInThroughLogin(activity, "bookmarker")
        idle()
        // After sign-in, auth.uid belongs to the bookmarker account, and the bookmark is written
        // under its profile.
        assertEquals("Loop Sports Lounge", doc("profiles/${auth.uid}/places/place_loop_sports_lounge")["name"])
        // The liked item becomes visible in the options menu once the bookmark is written.
        assertTrue(shadowOf(activity).optionsMenu.findItem(R.id.likedPlace).isVisible)
        doc("profiles/${auth.uid}/places/place_loop_sports_lounge").reference.delete()
    }

    @Test
    fun shareSendsTheShortLink() {
        signIn("sharer")
        val activity = openPlace("place_lakeview_tap")
        shadowOf(activity).clickMenuItem(R.id.sharePlace)
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The text must end in a short link made of word characters.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("Hey, check out Lakeview Tap on Huddle!\nhttps://links.places.example/\\w+")))
    }
}
