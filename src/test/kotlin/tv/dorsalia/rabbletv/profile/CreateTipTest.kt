/*
 * Robolectric tests that drive CreateTipActivity against Firebase Auth and Firestore, using the
 * shared helpers launch, idle, pickImage and screenshot. Every test first calls openTip, which
 * signs in anonymously, writes a profile unless told not to, loads the place_lakeview_tap place
 * and launches the activity for it. The test then types text, clicks the photo and post views, and
 * checks three things: the scheduledJobs and takes/<id>/media documents, the latest toast, and
 * whether the buttons are enabled. SoLoader is put in test mode before each test and the user is
 * signed out after each one, so every test starts signed out.
 */
package tv.dorsalia.rabbletv.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.pickImage
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.view.place.CreateTipActivity

/** A tip on a place (CreateTipActivity, started by intent with the place). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CreateTipTest {

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * A getter, so each read runs a new query of scheduledJobs and takes the task's result at
     * once; emptyTipIsRefused reads it before and after the click to compare counts.
     */
    private val jobs get() = db.collection("scheduledJobs").get().result!!.documents

    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Sign-in comes first and idle() follows it, so uid is set before the profile and place are
     * read; withProfile = false leaves the user with no profile document.
     */
    private fun openTip(withProfile: Boolean = true): Activity {
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        if (withProfile) db.collection("profiles").document(uid).set(mapOf("uid" to uid, "displayName" to "Tipster"))
        // The place must already exist in the seeded data; otherwise the !! makes the test fail
        // here.
        val place = db.collection("places").document("place_lakeview_tap").get().result!!.toObject(Place::class.java)!!
        return launch(CreateTipActivity.newIntent(RuntimeEnvironment.getApplication(), place, null, null))
    }

    @Test
    fun tipWithPhoto() {
        val activity = openTip()
        activity.findViewById<EditText>(R.id.tipEnterText).setText("Sound on for every game")
        // The photo picker path needs camera and storage permissions, so they are granted before
        // tipAddPhoto is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.tipAddPhoto).performClick()
        pickImage(activity)
        screenshot(activity, "create-tip")
        activity.findViewById<View>(R.id.tipPost).performClick()
        idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The job is found by its "take" map, which holds one entry keyed by the tip id whose
        // "comment" is the typed text; single() throws if no job matches or if more than one does.
        val job = jobs.single { (it["take"] as Map<String, Map<String, Any?>>).values.single()["comment"] == "Sound on for every game" }
        // The only key of that map is the tip id, which the media path and the photo flag are read
        // under.
        val tipId = (job["take"] as Map<String, Any?>).keys.single()
        // The dotted string is a Firestore field path, so this reads take -> <tipId> -> hasPhoto
        // inside the nested map.
        assertEquals(true, job["take.$tipId.hasPhoto"])
        // the photo lies in the tip's folder
        val media = db.collection("takes/$tipId/media").get().result!!.documents.single()
        // Uri.encode also encodes the slashes, so "/checkin/abc/" is searched as
        // "%2Fcheckin%2Fabc%2F"; the URL is passed as the failure message.
        assertTrue(media["url"].toString(), media["url"].toString().contains(Uri.encode("/checkin/$tipId/")))
        // Removing the media and the job keeps the single() lookups of later runs down to their
        // own documents.
        media.reference.delete()
        job.reference.delete()
    }

    @Test
    fun emptyTipIsRefused() {
        val activity = openTip()
        val before = jobs.size
        activity.findViewById<View>(R.id.tipPost).performClick()
        idle()
        assertEquals("Must have text or a photo!", ShadowToast.getTextOfLatestToast())
        // An unchanged job count shows the empty tip never reached Firestore, and the open
        // activity shows the screen stayed.
        assertEquals(before, jobs.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tipWithoutProfileCanBeSentAgain() {
        val activity = openTip(withProfile = false)
        activity.findViewById<EditText>(R.id.tipEnterText).setText("Great wings")
        activity.findViewById<View>(R.id.tipPost).performClick()
        idle()
        // With no profile document the post fails with this toast.
        assertEquals("Sorry, please try again", ShadowToast.getTextOfLatestToast())
        // Both buttons must be enabled again after the failure so the same tip can be sent again.
        assertTrue(activity.findViewById<View>(R.id.tipPost).isEnabled && activity.findViewById<View>(R.id.tipAddPhoto).isEnabled)
    }

    @Test
    fun pickerWithoutAPhotoLeavesAddPhotoOn() {
        val activity = openTip()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val addPhoto = activity.findViewById<View>(R.id.tipAddPhoto)
        // Cancelled, then a camera app answering OK with neither a thumbnail nor a URI
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            // Each pass clicks first, so every answer goes to the request its own click started.
            addPhoto.performClick()
            assertFalse(addPhoto.isEnabled)
            // nextStartedActivityForResult removes the recorded start it returns, and the empty
            // Intent carries no thumbnail and no URI.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, Intent())
            idle()
            // Add photo must be enabled again after both the cancel and the empty OK.
            assertTrue(addPhoto.isEnabled)
        }
    }
}
