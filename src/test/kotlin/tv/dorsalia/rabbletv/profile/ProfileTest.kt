/*
 * Robolectric tests of ProfileActivity for a fan signed in with a fresh Google credential.
 * openProfile signs in, writes a profile with a private email and one team, runs the test's saved
 * block, then launches the screen. Each test then clicks into a section (edit, offers, events,
 * bars, invite, feedback, log out) and checks three things: the Firestore documents under
 * profiles/<uid>, the visible texts, and the intents started. The uid field is set by openProfile
 * and read later by profile() and by the saved blocks, so openProfile must run first in each test.
 */
package tv.dorsalia.rabbletv.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.pickImage
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.startProviders
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.place.EventFragment
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.view.profile.ProfileActivity
import tv.dorsalia.rabbletv.visibleTexts
import java.util.Date
import java.util.UUID

/** The profile screen (ProfileActivity, opened from NavActivity's profile image) of a signed-in fan. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set only inside openProfile, so the saved blocks and profile() may run only after sign-in
     * has returned.
     */
    private lateinit var uid: String

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** A fan signed in with an account of their own, with a profile, one team and [saved] things; the profile screen opened. */
    private fun openProfile(saved: () -> Unit = {}): Activity {
        // A random id in the credential gives every run a new account, so documents written in
        // earlier runs never appear on this profile.
        val signIn = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("j12-${UUID.randomUUID()}", null))
        idle()
        uid = signIn.result!!.user.uid
        // The email sits in a "private" map, which is why the edit test reads it back through the
        // field path "private.email".
        db.collection("profiles").document(uid).set(mapOf("uid" to uid, "displayName" to "Packer Fan", "private" to mapOf("email" to "old@example.com")))
        // The profile's team is a copy of the teams document's data, read as a plain map through
        // toObject(Any::class.java).
        db.collection("profiles/$uid/teams").document("NFL_GREEN_BAY_PACKERS").set(db.collection("teams").document("NFL_GREEN_BAY_PACKERS").get().result!!.toObject(Any::class.java)!!)
        // Runs after the profile and team are written and before launch, so the screen's first
        // load already sees the extra documents.
        saved()
        return launch(ProfileActivity.newIntent(RuntimeEnvironment.getApplication()))
    }

    /**
     * Each click is followed by idle(), so the next assertion sees what the click led to.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Collects the visible texts of the whole window, dialogs and fragments included.
     */
    private val Activity.texts get() = visibleTexts(window.decorView)

    /**
     * Reads the saved profile each time, so it shows what the edit screen wrote.
     */
    private fun profile() = db.collection("profiles").document(uid).get().result!!

    @Test
    fun editProfileWithPhoto() {
        val activity = openProfile()
        activity.click(R.id.profileEdit)
        activity.type(R.id.editUsername, "Cheesehead Carl")
        activity.type(R.id.editEmail, "carl@example.com")

        // The photo (the picker needs the camera and storage permissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.editProfileImage)
        pickImage(activity)
        activity.click(R.id.editProfileSave)

        // The checks run after Save, against the stored document rather than the form.
        val saved = profile()
        assertEquals("Cheesehead Carl", saved["displayName"])
        assertEquals("carl@example.com", saved["private.email"])
        // The image URL is put in the failure message; a stored https URL shows the picked photo
        // was uploaded.
        assertTrue(saved["imageUrl"].toString(), saved["imageUrl"].toString().startsWith("https://"))
        activity.click(R.id.editProfileClose)
        // After the editor closes, the profile page shows the new name.
        assertTrue(activity.texts.contains("Cheesehead Carl"))
        screenshot(activity, "profile")
    }

    @Test
    fun shortNameOrBadEmailIsNotSaved() {
        val activity = openProfile()
        activity.click(R.id.profileEdit)
        activity.type(R.id.editUsername, "Carl")
        activity.type(R.id.editEmail, "carl@")
        // With both fields invalid the Save button is hidden, so nothing can be saved.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editProfileSave).visibility)
    }

    @Test
    fun myOffers() {
        val activity = openProfile {
            db.collection("profiles/$uid/offers").document("offer_lakeview_wings").set(mapOf("claimed" to true, "redeemed" to false,
                    "read" to false, "dateClaimed" to Date(), "place" to mapOf("id" to "place_lakeview_tap", "name" to "Lakeview Tap")))
        }
        // The offer written with read = false turns on the "new" marker before My Offers is
        // opened.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offers_new).visibility)
        activity.click(R.id.YourOffers)
        assertTrue(activity.texts.contains("25% off pitchers and a free basket of wings on game day"))

        // Read offers saved later, below it: the rows reused for them lose the unread highlight
        val read = (1..10).map { "j12_offer_$it" }
        read.forEachIndexed { i, id ->
            db.collection("places/place_south_loop_grill/offers").document(id).set(mapOf("text" to "Offer $i"))
            // Each claim date lies (i + 1) seconds after now, e.g. i = 0 is +1000 ms and i = 9 is
            // +10000 ms, so all of them come after the unread offer.
            db.collection("profiles/$uid/offers").document(id).set(mapOf("claimed" to true, "redeemed" to false, "read" to true,
                    "dateClaimed" to Date(System.currentTimeMillis() + 1000L * (i + 1)), "place" to mapOf("id" to "place_south_loop_grill", "name" to "South Loop Grill")))
        }
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.myClaimedOffers)
        // A row counts as highlighted when it has a background, checked only for the rows now
        // attached to the list.
        val highlighted = { (0 until list.childCount).map { list.getChildAt(it).background != null } }
        // The top row is the unread offer from the setup.
        assertEquals(true, highlighted()[0])
        // Scrolling far past the end brings the read offers into rows reused from above.
        list.scrollBy(0, 100000)
        idle()
        // Every attached row has lost its background, so reused rows do not keep the unread
        // highlight.
        assertEquals(listOf(false), highlighted().distinct())
        // The place offers are removed so other tests' queries on that place do not see them.
        read.forEach { db.collection("places/place_south_loop_grill/offers").document(it).delete() }

        // Back out of My Offers, then open it and leave again before its unread queries answer.
        activity.click(R.id.goback_offers)
        val fragments = (activity as ProfileActivity).supportFragmentManager
        // executePendingTransactions runs each fragment change at once, so My Offers opens and
        // closes before idle() lets its unread queries answer.
        activity.findViewById<View>(R.id.YourOffers).performClick()
        fragments.executePendingTransactions()
        activity.findViewById<View>(R.id.goback_offers).performClick()
        fragments.executePendingTransactions()
        idle()
        // The profile scroll view is visible again, so the late answers did not bring back the
        // closed section.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scroll_profile).visibility)
    }

    @Test
    fun myEvents() {
        val activity = openProfile {
            // The event is read as a map, so adding the "read" entry copies it without changing
            // the source.
            val event = db.collection("events").document("evt_lakeview_chi_gb").get().result!!.toObject(Any::class.java) as Map<String, Any?>
            db.collection("profiles/$uid/events").document("evt_lakeview_chi_gb").set(event + ("read" to false))
        }
        // The unread event turns on the events marker.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.events_new).visibility)
        activity.click(R.id.YourEvents)
        val list = activity.findViewById<RecyclerView>(R.id.myEventsList)
        assertTrue(visibleTexts(list).contains("Green Bay Packers Watch Party at Lakeview Tap"))
        list.getChildAt(0).performClick()
        idle()
        // Opening the event marks the profile's copy as read.
        assertEquals(true, db.collection("profiles/$uid/events").document("evt_lakeview_chi_gb").get().result!!["read"])
        // The event opens as an EventFragment, added under its class's canonical name as the tag.
        assertTrue((activity as ProfileActivity).supportFragmentManager.findFragmentByTag(EventFragment::class.java.canonicalName) != null)
    }

    @Test
    fun myBars() {
        val activity = openProfile {
            db.collection("profiles/$uid/places").document("place_lakeview_tap").set(mapOf("id" to "place_lakeview_tap", "name" to "Lakeview Tap"))
            // Twelve more places make the list longer than the screen, so scrolling reuses its
            // rows.
            for (i in 1..12) db.collection("profiles/$uid/places").document("z_bar_$i").set(mapOf("id" to "z_bar_$i", "name" to "Bar $i"))
        }
        activity.click(R.id.YourBars)
        val list = activity.findViewById<RecyclerView>(R.id.MyBars)
        assertTrue(visibleTexts(list).contains("Lakeview Tap"))
        // Reads the offer badge's visibility for each attached row.
        val offerFlags = { (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.Place_Offer_holder).visibility } }
        assertEquals(View.VISIBLE, offerFlags()[0]) // Lakeview Tap has an offer
        list.getChildAt(0).performClick()
        idle()
        // A click on a bar starts Place2Activity.
        assertEquals(Place2Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        list.scrollBy(0, 100000)
        idle()
        // Rows reused for bars without offers must hide the badge the first row showed.
        assertEquals(listOf(View.GONE), offerFlags().distinct()) // the rows reused below show none

        // The last place removed leaves the list
        db.collection("profiles/$uid/places").document("place_lakeview_tap").delete()
        for (i in 1..12) db.collection("profiles/$uid/places").document("z_bar_$i").delete()
        idle()
        // Once every profile place is deleted, the adapter's count drops to zero.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun inviteFeedbackAndLogout() {
        // Called before openProfile, so the invite and feedback intents can be built.
        startProviders()
        val activity = openProfile()
        activity.click(R.id.Bottom_Bar)
        // The invite is sent wrapped in another intent, with the real one in EXTRA_INTENT.
        val invite = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The invite text carries a link after " - ".
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" - https://"))
        activity.click(R.id.sectionShareFeedback)
        // The feedback intent has the email MIME type.
        assertEquals("message/rfc822", shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)

        activity.click(R.id.sectionLogOut)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Sign-out is checked on Firebase Auth itself, and then the jump to LoginActivity.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
