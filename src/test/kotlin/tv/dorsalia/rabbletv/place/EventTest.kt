/*
 * Signs in with a Google credential, loads the seeded place and opens Place2Activity with an event
 * id, so the event dialog shows over the place screen. It then saves the event from that dialog.
 * The saved copy is read back from the user's profile and deleted, so a later run starts without
 * it.
 */
package tv.dorsalia.rabbletv.place

import android.support.v4.app.DialogFragment
import android.view.View
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.place.EventFragment
import tv.dorsalia.rabbletv.view.place.Place2Activity

/** An event opened by its link (as the splash hands it on) is saved to the profile. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EventTest {
    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun saveAnEvent() {
        // The credential's token names the account; idle lets the sign-in finish before the user
        // id is read below.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("event-saver", null))
        idle()
        val db = FirebaseFirestore.getInstance()
        val place = db.collection("places").document("place_lakeview_tap").get().result.toObject(Place::class.java)!!
        val activity = launch(Place2Activity.newIntent(RuntimeEnvironment.getApplication(), place, null, null, null, "evt_lakeview_chi_gb"), 0) as Place2Activity
        // The dialog is found by a tag built from EventFragment's canonical name.
        val dialog = activity.supportFragmentManager.findFragmentByTag(EventFragment::class.java.canonicalName) as DialogFragment
        dialog.view!!.findViewById<View>(R.id.eventSaveContainer).performClick()
        idle()
        val saved = db.collection("profiles").document(FirebaseAuth.getInstance().uid!!)
                .collection("events").document("evt_lakeview_chi_gb").get().result
        // The saved entry copies the event's description and place name, and it starts unread.
        assertEquals(listOf("Packers watch party with sound on", "Lakeview Tap", false), listOf(saved["description"], saved["place.name"], saved["read"]))
        saved.reference.delete()
    }
}
