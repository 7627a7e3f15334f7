/*
 * Starts the app as a new install from its launcher entry. launch() follows each activity the
 * start hands on to, the final screen is written to files and printed, and that screen must be the
 * onboarding activity.
 */
package tv.dorsalia.rabbletv

import android.content.Intent
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tv.dorsalia.rabbletv.view.onboarding.OBActivity

/**
 * The start (README): launches the manifest's launcher activity as a device would, lets it run and
 * writes what the screen shows to target/screens/start.png and start.txt.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    // Fresco.initialize -> SoLoader.init needs ApplicationInfo.nativeLibraryDir, which Robolectric leaves null
    @Before
    fun noNativeLibraries() = SoLoader.setInTestMode()

    @Test
    fun newInstallShowsOnboarding() {
        val context = RuntimeEnvironment.getApplication()
        // Asks the package manager for the manifest's launcher intent, which names its activity
        // class so launch() can build it; !! fails the test if there is none.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // NEW_TASK is set as it is when the home screen starts an app.
        val activity = launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val texts = screenshot(activity, "start")
        // Printed before the assertion, so the output shows the screen even when the check fails.
        println("The screen shows:\n" + texts.joinToString("\n"))
        assertTrue(activity is OBActivity)
    }
}
