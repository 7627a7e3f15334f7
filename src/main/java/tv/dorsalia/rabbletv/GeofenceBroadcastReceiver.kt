/*
 * Handles a geofencing broadcast that also carries place id and name extras. It reads both extras,
 * logs the intent data and the transition type, and stops on a geofencing error. When both extras
 * are present, it posts a notification that opens MainActivity. Only a dwell transition adds the
 * large icon, title, sound, vibration and lights. The notification uses id 0 like the other
 * notification posters, so it replaces theirs.
 */
package tv.dorsalia.rabbletv

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import timber.log.Timber
import tv.dorsalia.rabbletv.view.main.MainActivity

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("trt")
        if (intent.data != null) {
            Timber.d("onReceieve-intent.data: %s", intent.data)
        }

        // Both stay null unless the matching extra is present, and either one being null means no
        // notification.
        var placeId: String? = null
        var placeName: String? = null

        if (intent.extras != null) {
            if (intent.extras!!.get("ARG_PLACE_ID") != null) {
                Timber.d("onReceieve-intent.extras['ARG_PLACE_ID']: %s", intent.extras!!.get("ARG_PLACE_ID"))
                // The cast throws ClassCastException if the extra is present but is not a String.
                placeId = intent.extras!!.get("ARG_PLACE_ID") as String
            } else {
                Timber.d("onReceieve-intent.extras['ARG_PLACE_ID']: null")
            }
            if (intent.extras!!.get("ARG_PLACE_NAME") != null) {
                Timber.d("onReceieve-intent.extras['ARG_PLACE_NAME']: %s", intent.extras!!.get("ARG_PLACE_NAME"))
                placeName = intent.extras!!.get("ARG_PLACE_NAME") as String
            } else {
                Timber.d("onReceieve-intent.extras['ARG_PLACE_NAME']: null")
            }
        }

        if (intent.data != null) {
            Timber.d("onReceieve-intent.data: %s", intent.data)
        }

        // process the Geofencing intent
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        // An error ends the call before any notification is posted, even when both extras were
        // read.
        if (geofencingEvent.hasError()) {
            val errorMsg = String.format("Error code : %d", geofencingEvent.errorCode)
            Timber.e(errorMsg)
            return
        }

        // get the transition type
        val geofenceTransition = geofencingEvent.geofenceTransition

        // This when only logs. An unmatched transition value logs nothing and still reaches the
        // notification step.
        when (geofenceTransition) {

            Geofence.GEOFENCE_TRANSITION_ENTER -> Timber.d("ENTER EVENT")

            Geofence.GEOFENCE_TRANSITION_EXIT -> Timber.d("EXIT EVENT")

            Geofence.GEOFENCE_TRANSITION_DWELL -> Timber.d("DWELL EVENT")
        }

        // send the notification
        if (placeId != null && placeName != null) {
            Timber.d("sending not")
            // The tap intent carries no place data, so MainActivity opens without knowing which
            // place fired.
            val resultIntent = Intent(context, MainActivity::class.java)
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(MainActivity::class.java)
            stackBuilder.addNextIntent(resultIntent)
            val resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT)

            // The channel id is the one DorsaliaApp creates. On Android 8 and later, a
            // notification posted to a channel that does not exist is not shown.
            val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                    .setSmallIcon(R.mipmap.ic_launcher)

            // Only DWELL sets the large icon, title, sound, vibration and lights. ENTER and EXIT
            // get only the small icon, the text, the tap intent and auto-cancel.
            when (geofenceTransition) {
                // The vibration pattern waits 300 ms and then vibrates for 300 ms. The light is on
                // for 3000 ms and off for 3000 ms.
                Geofence.GEOFENCE_TRANSITION_DWELL -> {
                    notificationBuilder
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.resources,
                                    R.mipmap.ic_launcher))
                            .setContentTitle("You have a task nearby")
                            .setSound(RingtoneManager
                                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(longArrayOf(300, 300))
                            .setLights(Color.YELLOW, 3000, 3000)
                }
            }

            val text = "Join us at %s! Tap here to see today's special offers."
            // The template has one %s, so only placeName is used and the placeId argument is
            // ignored. The name Cafe gives "Join us at Cafe! Tap here to see today's special
            // offers."
            val textFormatted = String.format(text, placeName, placeId)
            notificationBuilder.setContentText(textFormatted)
            notificationBuilder.setContentIntent(resultPendingIntent)
            notificationBuilder.setAutoCancel(true)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(0, notificationBuilder.build())
        } else {
            Timber.d("empty not")
        }
    }
}
