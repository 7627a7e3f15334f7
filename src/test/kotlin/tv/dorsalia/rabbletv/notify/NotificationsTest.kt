/*
 * Tests the app's notification paths without a device. Geofence events are built as intents with
 * the extras Play services would add and handed straight to the intent service or the broadcast
 * receiver. A scheduled notification goes to its receiver, and a push message goes to the
 * messaging service the manifest declares. posted() takes the single notification held by the
 * shadow NotificationManager and checks that its channel exists. tap() sends the notification's
 * content intent and returns the activity it started. startProviders() runs before each test, so
 * the Firebase code finds a FirebaseApp.
 */
package tv.dorsalia.rabbletv.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.soloader.SoLoader
import com.google.android.gms.location.Geofence
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowLog
import tv.dorsalia.rabbletv.DorsaliaGeofenceService
import tv.dorsalia.rabbletv.DorsaliaScheduledNotificationReceiver
import tv.dorsalia.rabbletv.GeofenceBroadcastReceiver
import tv.dorsalia.rabbletv.idle
import tv.dorsalia.rabbletv.startProviders
import tv.dorsalia.rabbletv.view.main.MainActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.view.splash.SplashActivity

/** Notifications (geofences, scheduled) and push messages. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NotificationsTest {

    @Before
    fun start() {
        SoLoader.setInTestMode()
        startProviders()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it always uses the current application's manager.
     */
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A geofence event as Play services sends it to the PendingIntent the place was registered with. */
    private fun geofenceEvent(error: Int = -1, placeId: String? = "place_lakeview_tap", transition: Int = Geofence.GEOFENCE_TRANSITION_DWELL) = Intent()
            .putExtra("gms_error_code", error)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("ARG_PLACE_NAME", "Lakeview Tap")
            .putExtra("ARG_PLACE_ID", placeId)

    /** The one notification posted, on a channel the app made; [tap] sends its content intent. */
    private fun posted(): Notification {
        // single() fails when no notification or more than one was posted.
        val notification = shadowOf(manager).allNotifications.single()
        // The channel the notification names must be one the app created.
        assertTrue(manager.notificationChannels.any { it.id == notification.channelId })
        return notification
    }

    private fun tap(notification: Notification): Intent {
        // Sending the PendingIntent starts its activity through the application, whose shadow
        // records it.
        notification.contentIntent.send()
        return shadowOf(app).nextStartedActivity
    }

    private fun handleGeofence(intent: Intent) =
            Robolectric.buildIntentService(DorsaliaGeofenceService::class.java, intent).create().handleIntent()

    @Test
    fun geofenceServiceNotifiesAndOpensThePlace() {
        // Uses the defaults: no error, Lakeview Tap, dwell transition.
        handleGeofence(geofenceEvent())
        val notification = posted()
        // The service puts the message in the title; the receiver puts the same words in the text.
        assertEquals("Join us at Lakeview Tap! Tap here to see today's special offers.",
                notification.extras.getString(Notification.EXTRA_TITLE))
        val open = tap(notification)
        assertEquals(Place2Activity::class.java.name, open.component!!.className)
        assertEquals("place_lakeview_tap", open.getStringExtra(Place2Activity.ARG_PLACE_ID))
    }

    @Test
    fun geofenceReceiverNotifiesAndOpensMain() {
        GeofenceBroadcastReceiver().onReceive(app, geofenceEvent())
        val notification = posted()
        assertEquals("Join us at Lakeview Tap! Tap here to see today's special offers.",
                notification.extras.getString(Notification.EXTRA_TEXT))
        // The receiver's notification opens MainActivity rather than the place.
        assertEquals(MainActivity::class.java.name, tap(notification).component!!.className)
        // An enter event's notification carries the small icon the platform requires.
        GeofenceBroadcastReceiver().onReceive(app, geofenceEvent(transition = Geofence.GEOFENCE_TRANSITION_ENTER))
        assertNotNull(posted().smallIcon)
    }

    @Test
    fun aGeofenceErrorOrNoPlacePostsNothing() {
        // Every event here either carries an error code or lacks a place id, and neither handler
        // may post for any of them.
        handleGeofence(geofenceEvent(error = 1000))
        handleGeofence(geofenceEvent(placeId = null))
        GeofenceBroadcastReceiver().onReceive(app, geofenceEvent(error = 1000))
        GeofenceBroadcastReceiver().onReceive(app, geofenceEvent(placeId = null))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun scheduledNotificationOpensThePlaceThroughTheStart() {
        val auth = FirebaseAuth.getInstance()
        // The splash is run with a signed-in user who has a team.
        auth.signInAnonymously(); idle()
        val team = FirebaseFirestore.getInstance().collection("profiles").document(auth.currentUser!!.uid)
                .collection("teams").document("NFL_GREEN_BAY_PACKERS")
        team.set(mapOf("id" to "NFL_GREEN_BAY_PACKERS", "name" to "Green Bay Packers"))
        // finally removes the team and signs out even when an assertion fails.
        try {
            DorsaliaScheduledNotificationReceiver().onReceive(app,
                    Intent().putExtra("ARG_PLACE_ID", "place_lakeview_tap").putExtra("ARG_PLACE_NAME", "Lakeview Tap"))
            // The scheduled notification goes through SplashActivity rather than straight to the
            // place.
            val start = tap(posted())
            assertEquals(SplashActivity::class.java.name, start.component!!.className)
            // Built from the intent the notification started, so the splash sees its place extras.
            val splash = Robolectric.buildActivity(SplashActivity::class.java, start).setup().get()
            idle()
            val place = shadowOf(splash).nextStartedActivity
            assertEquals(Place2Activity::class.java.name, place.component!!.className)
            // Place2Activity receives the place as a Parcelable whose id must match the
            // notification's.
            assertEquals("place_lakeview_tap", place.getParcelableExtra<tv.dorsalia.rabbletv.model.firebase.Place>(Place2Activity.ARG_PLACE)!!.id)
        } finally {
            team.delete(); auth.signOut(); idle()
        }
    }

    @Test
    fun aPushMessageIsLogged() {
        // The action resolves to the messaging service the manifest declares, so the test does not
        // need its class name.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val service = Robolectric.buildService(Class.forName(app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
                as Class<FirebaseMessagingService>, event).create().get()
        // The bundle is the message in its wire form: ordinary keys become data, and the gcm.n.
        // keys form the notification part read back as its body.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "/topics/user_1")
            putString("place", "place_lakeview_tap")
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "Kickoff in one hour")
        }))
        val logs = ShadowLog.getLogs().map { it.msg }
        // from does not appear in the data map, so only place is logged.
        assertTrue(logs.contains("Message data payload: {place=place_lakeview_tap}"))
        assertTrue(logs.contains("Message Notification Body: Kickoff in one hour"))
    }
}
