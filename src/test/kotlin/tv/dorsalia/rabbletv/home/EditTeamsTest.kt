/*
 * Tests the edit-teams dialog opened from the home tab. editTeams() starts the providers, signs in
 * anonymously, gives the new profile the Packers as its only team, launches NavActivity and opens
 * the dialog. tap() scrolls a position into view first, because a RecyclerView has holders only
 * for laid-out rows. The tests rely on team stats already in the store that put the Bears first.
 * After a save they read Firestore and FirebaseMessaging's preferences to see what the dialog
 * wrote.
 */
package tv.dorsalia.rabbletv.home

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.startProviders
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamsDialogFragment
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.visibleTexts

/** Editing my teams from the home tab (SearchTeamsDialogFragment). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EditTeamsTest {

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set by editTeams(), so the save test can read the home tab after the dialog closes.
     */
    private lateinit var activity: NavActivity

    /** Signed in with the Packers as the only team, on the home tab, "Edit teams" tapped. */
    private fun editTeams(): View {
        // Saving changes topics through FirebaseMessaging, which needs the FirebaseApp the
        // providers create.
        startProviders()
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        val profile = db.collection("profiles").document(FirebaseAuth.getInstance().uid!!)
        // The Packers document is copied from the shared teams collection, so it must already
        // exist there.
        profile.set(hashMapOf("selectedTeamId" to "NFL_GREEN_BAY_PACKERS"))
        profile.collection("teams").document("NFL_GREEN_BAY_PACKERS")
                .set(db.collection("teams").document("NFL_GREEN_BAY_PACKERS").get().result.toObject(Team::class.java)!!)
        activity = launch(NavActivity.newIntent(RuntimeEnvironment.getApplication())) as NavActivity
        // The third section's see-all opens the dialog, which then becomes the last fragment
        // added.
        activity.findViewById<View>(R.id.sectionThree).findViewById<View>(R.id.sectionSeeAll).performClick()
        idle()
        return (activity.supportFragmentManager.fragments.last() as SearchTeamsDialogFragment).view!!
    }

    private fun tap(list: View, row: Int) {
        (list as RecyclerView).scrollToPosition(row)
        idle()
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    /**
     * The selected list shows short team codes such as GB.
     */
    private fun selected(dialog: View) = visibleTexts(dialog.findViewById(R.id.selectedTeams))

    @Test
    fun savesEditedTeams() {
        val dialog = editTeams()
        val results = dialog.findViewById<View>(R.id.teamSearchResults)
        // Each result row yields two texts, its code and then its name, so the first two belong to
        // row 0.
        assertEquals(listOf("CHI", "Chicago Bears"), visibleTexts(results).take(2)) // most fans first
        tap(results, 0)
        // Filtering to Lions puts the Lions at row 0.
        dialog.findViewById<EditText>(R.id.teamSearchSearchText).setText("Lions")
        idle()
        tap(results, 0)
        tap(dialog.findViewById(R.id.selectedTeams), 0) // drops the Packers
        assertEquals(listOf("CHI", "DET"), selected(dialog))
        // Saving writes the profile and the teams, then updates the messaging topics.
        dialog.findViewById<View>(R.id.saveTeams).performClick()
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        // The Bears, the first team picked, become the selected team in place of the removed
        // Packers.
        assertEquals("NFL_CHICAGO_BEARS", db.collection("profiles").document(uid).get().result.get("selectedTeamId"))
        // Firestore returns documents ordered by id, so this list is alphabetical.
        assertEquals(listOf("NFL_CHICAGO_BEARS", "NFL_DETROIT_LIONS"), db.collection("profiles/$uid/teams").get().result.documents.map { it.id })
        // FirebaseMessaging queues topic changes here until Play services takes them
        assertTrue(FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "")!!.endsWith(",U!NFL_GREEN_BAY_PACKERS,S!NFL_CHICAGO_BEARS,S!NFL_DETROIT_LIONS"))
        // The home tab's My Teams section now starts with the Bears.
        assertEquals(listOf("My Teams", "CHI", "Chicago Bears"), visibleTexts(activity.window.decorView).dropWhile { it != "My Teams" }.take(3))
    }

    @Test
    fun keepsOneToSixTeams() {
        val dialog = editTeams()
        // Removing the only team is refused, and the Packers stay selected.
        tap(dialog.findViewById(R.id.selectedTeams), 0)
        assertEquals("You must have at least one team!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("GB"), selected(dialog))
        val results = dialog.findViewById<View>(R.id.teamSearchResults)
        // GB plus rows 0, 2, 3, 4 and 5 makes six teams, so the last tap must add nothing and the
        // list still ends at DET.
        for (row in listOf(0, 2, 3, 4, 5, 6)) tap(results, row) // the Packers are row 1; row 6 would be a seventh
        assertEquals(listOf("GB", "CHI", "KC", "MIN", "ALA", "DET"), selected(dialog))
    }

    @Test
    fun aTeamStatWithoutATeamIsAnEmptyRow() {
        val stat = db.collection("teamStats").document("J8_NO_TEAM")
        // A fan count of 9999 puts this stat first in the most-fans order, as the check below
        // expects.
        stat.set(hashMapOf("fanCount" to 9999))
        // finally removes the stat even when an assertion fails, since otherwise it would lead
        // every later team list.
        try {
            val dialog = editTeams()
            val results = dialog.findViewById<View>(R.id.teamSearchResults)
            // The row shows ??? as its code and has no name, so the next texts are the Bears'.
            assertEquals(listOf("???", "CHI", "Chicago Bears"), visibleTexts(results).take(3))
            // Tapping the empty row selects nothing.
            tap(results, 0)
            assertEquals(listOf("GB"), selected(dialog))
        } finally {
            stat.delete()
        }
    }
}
