package tv.dorsalia.rabbletv.place

import android.content.Intent
import com.facebook.soloader.SoLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.launch
import tv.dorsalia.rabbletv.screenshot
import tv.dorsalia.rabbletv.view.place.Place2Activity

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlaceTest {
    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun placeScreenShowsItsTabs() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("place-fan", null))
        idle()
        val context = RuntimeEnvironment.getApplication()
        val activity = launch(Intent(context, Place2Activity::class.java).putExtra(Place2Activity.ARG_PLACE_ID, "place_lakeview_tap"))
        idle()
        println("SCREEN: " + screenshot(activity, "place"))
        activity.findViewById<android.support.design.widget.AppBarLayout>(tv.dorsalia.rabbletv.R.id.placeAppBar).setExpanded(false, false)
        val tabs = activity.findViewById<android.support.design.widget.TabLayout>(tv.dorsalia.rabbletv.R.id.placeDetailsTabLayout)
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            idle()
            println("TAB $i: " + screenshot(activity, "place$i"))
        }
    }
}
