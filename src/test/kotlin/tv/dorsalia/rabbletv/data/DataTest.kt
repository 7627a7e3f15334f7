/*
 * Checks the data layer against Firestore. Each test builds the store through the app's own
 * DorsaliaModule, calls one IData or Queries method and waits for its Observable with await(),
 * then reads Firestore directly to see what was written. The observables finish on real io
 * threads, so await() polls the looper instead of idling once. Tests delete the documents they
 * wrote so later queries see only their own. The team and place queries rely on documents already
 * in the store, such as team stats and places around the Chicago coordinates used here.
 */
package tv.dorsalia.rabbletv.data

import android.location.Location
import com.facebook.soloader.SoLoader
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.DorsaliaModule
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.idleUntil
import tv.dorsalia.rabbletv.model.firebase.Geo
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team
import java.util.UUID

/** The data jobs of Data.kt, through FBStore as DorsaliaModule builds it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DataTest {

    /**
     * Kept so the tests can query the collections the data layer wrote.
     */
    private lateinit var db: FirebaseFirestore
    private lateinit var data: IData
    private lateinit var queries: Queries

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
        // The module builds the Firestore instance and the store, exactly as the app does.
        val module = DorsaliaModule(RuntimeEnvironment.getApplication())
        db = module.provideFireStore()
        // The store exposes two facades, DATA and QUERIES, and both are kept.
        module.provideFBStore(db).let { data = it.DATA; queries = it.QUERIES }
    }

    /** The first value or error of [o], letting the io threads and the main looper run. */
    private fun <T> await(o: Observable<T>): Result<T> {
        var result: Result<T>? = null
        // The Result wraps an error instead of throwing, so a test can read its message. The
        // subscription is never disposed.
        o.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        idleUntil { result != null }
        // Throws if neither a value nor an error arrived within idleUntil's ten seconds.
        return result!!
    }

    /**
     * Gives each call a random uid, so profiles from different tests or runs do not clash.
     */
    private fun profile() = Profile("PHONE", "+13125550100").apply { uid = "u-" + UUID.randomUUID() }

    @Test
    fun createProfileThenGetItAndRefuseASecond() {
        val profile = profile()
        assertTrue(await(data.createProfile(profile)).getOrThrow())
        assertEquals(profile.displayName, await(data.getProfile(profile.uid!!)).getOrThrow().displayName)
        // The second create of the same uid must fail with exactly this message.
        assertEquals("Already exists", await(data.createProfile(profile)).exceptionOrNull()?.message)
    }

    @Test
    fun createLikeWritesALikeTake() {
        // The place id links the like to the query below, which expects exactly one match;
        // deleting the matches afterwards keeps that count right on later runs.
        val place = Place("place_lakeview_tap").apply { name = "Lakeview Tap" }
        assertTrue(await(data.createLike(Like(profile(), place, listOf(Team())))).getOrThrow())
        val likes = db.collection("takes").whereEqualTo("place.id", "place_lakeview_tap").whereEqualTo("like", true).get()
        // The query's Task completes only once idle() runs the listeners Firestore posts to the
        // main looper.
        idle()
        assertEquals(1, likes.result!!.size())
        likes.result!!.forEach { it.reference.delete() }
    }

    @Test
    fun createTipWritesTheJobAndItsPhotoUnderOneId() {
        val place = Place("place_loop_sports_lounge")
        // One id serves the tip: the scheduled job keys its take by it, and the photo lands in
        // takes/<id>/media.
        val tipId = "tip-" + UUID.randomUUID()
        assertTrue(await(data.createTip(profile(), place, arrayListOf(), "Great wings", "https://example.com/p.png", tipId)).getOrThrow())
        val jobs = db.collection("scheduledJobs").get().also { idle() }.result!!
        // single() demands exactly one job in the whole collection, so the deletes at the end keep
        // it that way for later runs.
        val job = jobs.documents.single()
        assertEquals(tipId, (job.get("take") as Map<*, *>).keys.single())
        val media = db.collection("takes").document(tipId).collection("media").get().also { idle() }.result!!
        assertEquals("https://example.com/p.png", media.documents.single().get("url"))
        job.reference.delete(); media.documents.single().reference.delete()
    }

    @Test
    fun popularTeamsComeMostFansFirst() {
        // getPopularTeams yields a query rather than documents. Running it returns team stats, and
        // the Bears must come first.
        val stats = await(data.getPopularTeams()).getOrThrow().get().also { idle() }.result!!
        assertEquals("NFL_CHICAGO_BEARS", stats.documents.first().id)
    }

    @Test
    fun popularPlacesNearListsTheLikedPlacesInsideTheBox() {
        val near = Place("place_loop_sports_lounge").apply { coordinates = Geo(GeoPoint(41.8819, -87.6319)) }
        // The two places share a latitude, but -80.0 lies about 7.6 degrees east of the search
        // point, while the lounge is within 0.002 degrees of it on both axes.
        val farEast = Place("place_far_east").apply { coordinates = Geo(GeoPoint(41.8819, -80.0)) }
        listOf(near, farEast).forEach { assertTrue(await(data.createLike(Like(profile(), it, listOf(Team())))).getOrThrow()) }
        val places = await(queries.popularPlacesNear(Geo(GeoPoint(41.88, -87.63)))).getOrThrow()
        // Only the liked place inside the box comes back, so the far one is left out.
        assertEquals(listOf("place_loop_sports_lounge"), places.map { it.place!!.id })
        // Clears every like, so likes from this test cannot enter later place queries.
        db.collection("takes").whereEqualTo("like", true).get().also { idle() }.result!!.forEach { it.reference.delete() }
    }

    @Test
    fun searchNearbyWithTeamsMarksTheTeamsOfficialPlaces() {
        // A new random profile whose only team is the Bears.
        val teams = db.collection("profiles").document("u-" + UUID.randomUUID()).collection("teams")
        teams.document("NFL_CHICAGO_BEARS").set(mapOf("id" to "NFL_CHICAGO_BEARS", "name" to "Chicago Bears"))
        val here = Location("").apply { latitude = 41.8655; longitude = -87.624 }
        // The search returns a collection that is filled afterwards, so the next line polls until
        // it holds any documents.
        val res = await(data.searchNearbyWithTeams(here, teams)).getOrThrow()
        idleUntil { res.get().also { idle() }.result?.isEmpty == false }
        // The grill, a place of the fan's team, must be marked official.
        assertEquals(true, res.document("place_south_loop_grill").get().also { idle() }.result!!["official"])
        teams.document("NFL_CHICAGO_BEARS").delete()
    }
}
