/*
 * Checks under Robolectric that NavActivity's nearby tab orders places by distance from a Chicago
 * search point, pages in more rows on scroll, ignores later edits to listed rows, writes a
 * bookmark under the profile and opens Place2Activity. Paths the test creates go into written.
 * cleanUp deletes them, signs out and calls idle(), so the next test starts from the seed data
 * with no user signed in.
 */
package tv.dorsalia.rabbletv.watch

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
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.doc
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.main.PlaceFeedAdapter
import tv.dorsalia.rabbletv.view.place.Place2Activity

/** The nearby tab in Chicago, for a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NearbyTest {
    private val written = ArrayList<String>()

    /**
     * setInTestMode makes SoLoader skip loading native libraries, which a Robolectric JVM cannot
     * load.
     */
    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun cleanUp() {
        written.forEach { doc(it).delete() }
        FirebaseAuth.getInstance().signOut()
        // signOut posts each auth listener's callback to the main looper (see FirebaseAuth under
        // stubs), and idle() lets those callbacks run before the next test.
        idle()
    }

    @Test
    fun listsThePlacesNearestFirstPagesBookmarksAndOpensOne() {
        // 30 more places 2 to 3 miles west of the Loop, beside the seed's 5 around Chicago
        for (i in 1..30) doc("places/j5_pub_%02d".format(i)).set(mapOf("name" to "Westside Pub %02d".format(i), "city" to "Chicago", "state" to "IL",
                "coordinates" to mapOf("geo" to GeoPoint(41.8781, -87.68 - i * 0.001)))).also { written += "places/j5_pub_%02d".format(i) }
        // Under stubs, one credential account always maps to one uid, so every sign-in as
        // "j5-nearby" in this process reuses the same profile path.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("j5-nearby", null))
        idle()
        val chicago = DorsaliaLocation().apply { name = "Chicago"; lat = 41.8781; lng = -87.6298; mode = DorsaliaLocation.LocationMode.SEARCH }
        val activity = launch(NavActivity.newIntent(RuntimeEnvironment.getApplication(), chicago)) as NavActivity
        activity.findViewById<View>(R.id.navigation_nearby).performClick()
        idle()

        val list = activity.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Loop Sports Lounge", first.findViewById<TextView>(R.id.placeItemName).text.toString())
        assertEquals("0.3 miles away", first.findViewById<TextView>(R.id.placeItemDistance).text.toString())
        // This is the first page only: 25 of the 35 places, which are the seed's 5 plus the 30
        // written above.
        assertEquals(25, list.adapter!!.itemCount)
        // Scrolling far past the end asks for the next page; a count of 35 means the remaining 10
        // arrived and no row was repeated.
        list.scrollBy(0, 100000)
        idle()
        assertEquals(35, list.adapter!!.itemCount)
        // A later change to a paged row adds no row
        doc((list.adapter as PlaceFeedAdapter).lastDoc!!.reference.path).update(mapOf("seen" to true))
        idle()
        assertEquals(35, list.adapter!!.itemCount)

        list.scrollBy(0, -100000)
        idle()
        first.findViewById<View>(R.id.placeItemBookmarked).performClick()
        idle()
        // The bookmark is the place's document id under the signed-in user's profile.
        val bookmark = "profiles/${FirebaseAuth.getInstance().uid}/places/place_loop_sports_lounge"
        written += bookmark
        assertEquals("Loop Sports Lounge", doc(bookmark).get().result.get("name"))

        first.performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Place2Activity::class.java.name, opened.component!!.className)
        // The Place extra carries the document id of the tapped row.
        assertEquals("place_loop_sports_lounge", opened.getParcelableExtra<Place>(Place2Activity.ARG_PLACE)!!.id)
    }
}
