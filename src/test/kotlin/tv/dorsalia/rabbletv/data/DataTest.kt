package tv.dorsalia.rabbletv.data

import com.facebook.soloader.SoLoader
import com.google.firebase.firestore.FirebaseFirestore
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
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team
import java.util.UUID

/** The data jobs of Data.kt, through FBStore as DorsaliaModule builds it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DataTest {

    private lateinit var db: FirebaseFirestore
    private lateinit var data: IData

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
        val module = DorsaliaModule(RuntimeEnvironment.getApplication())
        db = module.provideFireStore()
        data = module.provideFBStore(db).DATA
    }

    /** The first value or error of [o], letting the io threads and the main looper run. */
    private fun <T> await(o: Observable<T>): Result<T> {
        var result: Result<T>? = null
        o.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        idleUntil { result != null }
        return result!!
    }

    private fun profile() = Profile("PHONE", "+13125550100").apply { uid = "u-" + UUID.randomUUID() }

    @Test
    fun createProfileThenGetItAndRefuseASecond() {
        val profile = profile()
        assertTrue(await(data.createProfile(profile)).getOrThrow())
        assertEquals(profile.displayName, await(data.getProfile(profile.uid!!)).getOrThrow().displayName)
        assertEquals("Already exists", await(data.createProfile(profile)).exceptionOrNull()?.message)
    }

    @Test
    fun createLikeWritesALikeTake() {
        val place = Place("place_lakeview_tap").apply { name = "Lakeview Tap" }
        assertTrue(await(data.createLike(Like(profile(), place, listOf(Team())))).getOrThrow())
        val likes = db.collection("takes").whereEqualTo("place.id", "place_lakeview_tap").whereEqualTo("like", true).get()
        idle()
        assertEquals(1, likes.result!!.size())
        likes.result!!.forEach { it.reference.delete() }
    }

    @Test
    fun createTipWritesTheJobAndItsPhotoUnderOneId() {
        val place = Place("place_loop_sports_lounge")
        val tipId = "tip-" + UUID.randomUUID()
        assertTrue(await(data.createTip(profile(), place, arrayListOf(), "Great wings", "https://example.com/p.png", tipId)).getOrThrow())
        val jobs = db.collection("scheduledJobs").get().also { idle() }.result!!
        val job = jobs.documents.single()
        assertEquals(tipId, (job.get("take") as Map<*, *>).keys.single())
        val media = db.collection("takes").document(tipId).collection("media").get().also { idle() }.result!!
        assertEquals("https://example.com/p.png", media.documents.single().get("url"))
        job.reference.delete(); media.documents.single().reference.delete()
    }
}
