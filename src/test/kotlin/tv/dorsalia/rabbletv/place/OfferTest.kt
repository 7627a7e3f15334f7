/*
 * Opens Place2Activity for a seeded place with an offer id, so the offer dialog shows. It then
 * drives the dialog in order: share, save, use with confirmation, and finally the save and claim
 * controls once the offer is saved. Each step reads back the started intent or the profile's
 * offers document, and the document is deleted at the end.
 */
package tv.dorsalia.rabbletv.place

import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.dialogs.OfferFragment
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.view.profile.ProfileActivity

/** An offer opened by its link (as the splash hands it on) is shared, saved, then redeemed after the confirm dialog. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class OfferTest {
    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun saveThenRedeemAnOffer() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("offer-saver", null))
        idle()
        val db = FirebaseFirestore.getInstance()
        val place = db.collection("places").document("place_lakeview_tap").get().result.toObject(Place::class.java)!!
        // The offer id goes in the fifth argument, whereas EventTest passes an event id in the
        // sixth.
        val activity = launch(Place2Activity.newIntent(RuntimeEnvironment.getApplication(), place, null, null, "offer_lakeview_wings", null), 0) as Place2Activity
        // A lambda rather than a value, so every step looks the fragment up again by
        // OfferFragment's class name.
        val offerDialog = { activity.supportFragmentManager.findFragmentByTag(OfferFragment::class.java.name) as DialogFragment }
        offerDialog().view!!.findViewById<View>(R.id.ShareBox).performClick()
        idle()
        // Sharing starts a chooser whose EXTRA_INTENT holds the actual share intent and its text.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("Hey, get this offer for Lakeview Tap.\n25% off pitchers.*\nhttps://links.places.example/\\w+")))
        offerDialog().view!!.findViewById<View>(R.id.SaveBox).performClick()
        idle()
        val saved = db.collection("profiles").document(FirebaseAuth.getInstance().uid!!).collection("offers").document("offer_lakeview_wings")
        // Saving marks the offer claimed but not redeemed, and copies the place name.
        assertEquals(listOf(true, false, "Lakeview Tap"), listOf(saved.get().result["claimed"], saved.get().result["redeemed"], saved.get().result["place.name"]))

        offerDialog().view!!.findViewById<View>(R.id.UseBox).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, saved.get().result["redeemed"])
        // Redemption also stamps dateRedeemed, but only its presence is checked.
        assertNotNull(saved.get().result["dateRedeemed"])

        // The save box of a saved offer, like "Saved in My Offers", leads to the profile.
        offerDialog().view!!.findViewById<View>(R.id.SaveBox).performClick()
        // The ?. chain makes the assertion fail rather than throw when nothing was started.
        assertEquals(NavActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        offerDialog().view!!.findViewById<View>(R.id.offerClaimButton).performClick()
        // The intent the claim button started is launched here to show that it resolves to
        // ProfileActivity.
        assertEquals(ProfileActivity::class.java, launch(shadowOf(activity).nextStartedActivity, 1).javaClass)
        // Deleted so that the next run saves the offer afresh.
        saved.delete()
    }
}
