/*
 * Checks the home tab's links into the watch-party tab. home() signs in anonymously, gives the
 * profile the Packers copied from the teams collection and launches NavActivity through launch().
 * Each test then taps a team, and assertWatchParty checks that the pager moved to the watch-party
 * page with that team in its search field. The lists come from data already in the store: team
 * stats with the Bears first, and a league split into conferences. A fixed 360 by 640 dp screen
 * decides which rows count as visible.
 */
package tv.dorsalia.rabbletv.home

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.view.main.LeagueFragment
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.visibleTexts

/** The home tab's top teams and leagues lead to the watch-party tab with the team tapped. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeTest {

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** A signed-in user whose team is the Packers, as SplashActivity hands them to NavActivity. */
    private fun home(): NavActivity {
        FirebaseAuth.getInstance().signInAnonymously()
        // The anonymous user exists only after idle(), and its uid keys the profile written next.
        idle()
        val db = FirebaseFirestore.getInstance()
        val profile = db.collection("profiles").document(FirebaseAuth.getInstance().uid!!)
        profile.set(hashMapOf("selectedTeamId" to "NFL_GREEN_BAY_PACKERS"))
        // The team document is copied from the teams collection, so it must already be there.
        profile.collection("teams").document("NFL_GREEN_BAY_PACKERS")
                .set(db.collection("teams").document("NFL_GREEN_BAY_PACKERS").get().result.toObject(Team::class.java)!!)
        return launch(NavActivity.newIntent(RuntimeEnvironment.getApplication())) as NavActivity
    }

    private fun assertWatchParty(activity: NavActivity, team: String) {
        // Compares the pager's page index with WATCH_PARTY's ordinal, so the enum's order must
        // match the pager's pages.
        assertEquals(NavActivity.NAV.WATCH_PARTY.ordinal, activity.findViewById<ViewPager>(R.id.navFragmentPager).currentItem)
        assertEquals(team, activity.findViewById<TextView>(R.id.homeTeamSearchEditText).text.toString())
    }

    @Test
    fun topTeamOpensWatchParty() {
        val activity = home()
        val texts = screenshot(activity, "home")
        // most fans first, then the user's team
        assertEquals(listOf("NFL", "Chicago Bears", "Green Bay Packers"), texts.take(3))
        // My Teams lists the user's one team as its code and name.
        assertEquals(listOf("My Teams", "GB", "Green Bay Packers"), texts.dropWhile { it != "My Teams" }.take(3))
        // The first child of section one's list is the top team.
        activity.findViewById<View>(R.id.sectionOne).findViewById<RecyclerView>(R.id.content).getChildAt(0).performClick()
        idle()
        assertWatchParty(activity, "Chicago Bears")
    }

    @Test
    fun conferenceTabFiltersLeague() {
        val activity = home()
        // Section four's see-all shows the league as a fragment on top.
        activity.findViewById<View>(R.id.sectionFour).findViewById<View>(R.id.sectionSeeAll).performClick()
        idle()
        val league = activity.supportFragmentManager.fragments.last() as LeagueFragment
        val tabs = league.view!!.findViewById<TabLayout>(R.id.leagueConferences)
        val teams = league.view!!.findViewById<RecyclerView>(R.id.leagueTeamsRecycler)
        // Before any tab is picked, the list shows the first conference.
        assertEquals(listOf("Alabama Crimson Tide"), visibleTexts(teams))
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick() // Big 10
        idle()
        assertEquals(listOf("Illinois Fighting Illini", "Northwestern Wildcats"), visibleTexts(teams))
        // Row 1 of the filtered list is Northwestern.
        teams.getChildAt(1).performClick()
        idle()
        // A null dialog means the league is no longer shown as a dialog after the tap.
        assertEquals(null, league.dialog)
        assertWatchParty(activity, "Northwestern Wildcats")
    }
}
