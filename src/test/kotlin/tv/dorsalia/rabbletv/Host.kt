/*
 * Shared helpers for the Robolectric tests. They make the device parts the app expects look as
 * they do on a phone: Play services, the manifest's content providers and fresh Firebase
 * singletons. They also start activities and follow the chain they launch, drive the paused main
 * looper and record what a screen shows. Nearly every step that posts work to the main looper is
 * followed by idle(), which runs a second of queued looper time. Tests that need FirebaseApp call
 * startProviders() before they build any activity, then read the result with screenshot() or
 * visibleTexts().
 */
package tv.dorsalia.rabbletv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The host's part under Robolectric: Google Play services is a program on a device, absent here;
 * this shadow (robolectric.properties) says it is present.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Returns SUCCESS for every context, so any code that checks for Play services before using it
     * takes the present path.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: android.content.Context): Int = ConnectionResult.SUCCESS
}

/** The document at a path such as "profiles/u1/places/p1". */
fun doc(path: String) = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

/** Lets a second pass on the main looper (Firestore and Task listeners post there, the splash waits). */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/**
 * Starts [intent]'s activity as a device would, then follows each activity it starts, up to
 * [hops] of them, and returns the last one.
 */
fun launch(intent: Intent, hops: Int = 5): Activity {
    // Sends Robolectric's log to stdout, so the app's Log calls appear in the test output.
    ShadowLog.stream = System.out
    // The class is looked up from the intent's component, so the intent must name it explicitly;
    // setup() takes the activity through create, start, resume and visible before the looper is
    // idled.
    var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    idle()
    repeat(hops) {
        // nextStartedActivity consumes the shadow's record of the start. Example: A starts B and B
        // starts nothing; the first turn builds B, the second finds null and returns B, leaving
        // the other hops unused.
        val next = shadowOf(activity).nextStartedActivity ?: return activity
        // Each hop builds a new controller, and the activity that did the starting is left as it
        // is.
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        idle()
    }
    // Reached only when every hop was used; anything the last activity started is not followed.
    return activity
}

/** The texts of the TextViews under [view] that are on the screen, in drawing order. */
fun visibleTexts(view: View): List<String> = when {
    // A parent that is not VISIBLE hides its whole subtree, so nothing beneath it is read.
    view.visibility != View.VISIBLE -> emptyList()
    // A null or blank text yields nothing, and a view lying wholly outside the window is also
    // dropped, because getGlobalVisibleRect returns false for it.
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && view.getGlobalVisibleRect(Rect()) })
    // Depth first in child index order, so the texts of one row stay together in the list.
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Writes what [activity]'s screen shows to target/screens/[name].png and .txt. */
fun screenshot(activity: Activity, name: String): List<String> {
    val root = activity.window.decorView
    // Sized from the laid-out decor view, so the activity must have had a layout pass; a zero
    // width or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // The folder is relative to the run's working directory, and mkdirs creates it on first use.
    val dir = File("target/screens").apply { mkdirs() }
    File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val texts = visibleTexts(root)
    // The same texts are written one per line and returned, so a test can keep the file and also
    // assert on the list.
    File(dir, "$name.txt").writeText(texts.joinToString("\n"))
    return texts
}

/**
 * Starts the manifest's content providers (highest initOrder first), as a device does when the app's
 * process starts; Robolectric starts none. FirebaseInitProvider and FacebookInitProvider set up
 * FirebaseApp (FirebaseMessaging needs it) and the Facebook SDK (LoginButton needs it). Each test is a
 * new process, so the Firebase singletons an earlier test made (FirebaseApp; the messaging instance
 * and its store, kept in static fields) are dropped first.
 */
fun startProviders() {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    // Deleting the old apps lets FirebaseInitProvider below create a new default app bound to this
    // test's application.
    com.google.firebase.FirebaseApp.getApps(context).forEach { it.delete() }
    // Every static non-final field of both classes is nulled by reflection, whatever its name, so
    // their next getInstance builds new objects; final statics are left alone.
    listOf(com.google.firebase.messaging.FirebaseMessaging::class.java, com.google.firebase.iid.FirebaseInstanceId::class.java)
            .flatMap { it.declaredFields.asList() }
            .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(null, null) }
    // Example: a provider with initOrder 100 is set up before one left at 0. Each provider is
    // built by class name and attached under its authority.
    context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority) }
}

/** Lets the main looper run until [done] holds, up to 10 s: for work the app hands to Rx's io threads, which run in real time. */
fun idleUntil(done: () -> Boolean) {
    // Uses wall-clock time, because Rx's io threads are real threads and do not follow the
    // looper's clock.
    val end = System.currentTimeMillis() + 10000
    // Each turn idles the looper and then sleeps 20 ms so the io threads get time. After ten
    // seconds the loop simply ends with done still false, and the caller has to notice.
    while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
}

/** Answers the picker that [activity] last started for a result with a small PNG file, as a gallery app would. */
fun pickImage(activity: Activity) {
    // The file goes to the activity's cache dir so the app can open it through a file Uri.
    val png = File(activity.cacheDir, "picked.png")
    png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.YELLOW) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Replies RESULT_OK to the last intent started for a result, carrying the file Uri as data;
    // the activity must already have started one, or this call has nothing to answer.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(png)))
    idle()
}
