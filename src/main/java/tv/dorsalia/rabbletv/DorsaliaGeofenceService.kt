/*
 * Turns a geofence dwell event into a notification for the place named in the intent's extras. The
 * intent carries the place id and name alongside the location event, and nothing is posted if
 * either ends up empty. The notification opens Place2Activity with a deep-link URI and the place
 * id. It posts on the channel created in DorsaliaApp under notification id 0, so it replaces any
 * earlier notification with that id.
 */
package tv.dorsalia.rabbletv

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.text.TextUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import timber.log.Timber
import tv.dorsalia.rabbletv.view.main.MainActivity
import tv.dorsalia.rabbletv.view.place.Place2Activity

class DorsaliaGeofenceService : IntentService("DorsaliaGeofenceService") {

    /**
     * IntentService runs this on a worker thread, one intent at a time, and stops itself when its
     * queue is empty.
     */
    override fun onHandleIntent(intent: Intent?) {
        Timber.d("DorsaliaGeofenceService - onHandleIntent")
        var context: Context? = null
        val event = GeofencingEvent.fromIntent(intent)
        if (event.hasError()) {
            Timber.e("geofence error")
        } else {
            val transition = event.geofenceTransition
            // Only a dwell transition posts a notification; enter and exit events fall through and
            // nothing happens.
            if (transition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                    transition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                    transition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                val locTitle: String?
                locTitle = intent?.extras?.getString("ARG_PLACE_NAME")
                // A missing ARG_PLACE_NAME falls back to "NO LOC" and still notifies. An empty one is
                // stopped by the check below.
                val name = if (locTitle != null) intent!!.extras?.getString("ARG_PLACE_NAME") else "NO LOC"

                val placeId = intent?.extras?.getString("ARG_PLACE_ID")

                // TextUtils.isEmpty is also true for null, so a missing place id stops here.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(placeId))
                { Timber.d("not sending geofence notification"); return}
                Timber.d("send geofence notification")

                context = this
                val notTitle = "Join us at %s! Tap here to see today's special offers."
                        .format(name)


                // keep the CPU awake while the notification is posted
                val pm = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The partial wake lock has a 15-second timeout. It is released right after
                // notify, and the timeout frees it if something in between throws.
                val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "")
                //Acquire the lock
                wl.acquire(15000)

                val mNotificationManager = context.getSystemService(
                        Context.NOTIFICATION_SERVICE) as NotificationManager

                val resultIntent = Intent(context, Place2Activity::class.java)


                // deep link to the place
                val deepURL = "%s/%s/%s".format("https://places.example", "places", placeId)
                // For place id p1, the data URI ends in /places/p1.
                resultIntent.data = Uri.parse(deepURL)
                resultIntent.putExtra("ARG_PLACE_ID", placeId)

                // Marks this launch of Place2Activity as coming from a tap on the geofence
                // notification.
                resultIntent.putExtra("ARG_GEOFENCE_TAPPED", true)

                val stackBuilder = TaskStackBuilder.create(context)
                stackBuilder.addParentStack(MainActivity::class.java)
                stackBuilder.addNextIntentWithParentStack(resultIntent)
                // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent
                // keeps its identity but takes this intent's extras.
                val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)


                val mBuilder = NotificationCompat.Builder(context, getString(R.string.notification_channel_id))
                        .setSmallIcon(R.drawable.place_fan)
                        .setContentTitle(notTitle)
                        .setContentText(name)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)


                val notification = mBuilder.build()
                mNotificationManager.notify(0, notification)
                //Release the lock
                wl.release()


            }
        }

    }
}
