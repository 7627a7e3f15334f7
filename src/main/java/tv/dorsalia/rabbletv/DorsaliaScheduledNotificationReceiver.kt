/*
 * Posts a place notification when a scheduled broadcast arrives carrying ARG_PLACE_ID and
 * ARG_PLACE_NAME extras. Both are read as untyped values and turned into strings for the title,
 * the text and a deep-link URI. Tapping opens SplashActivity with that URI as its data, and the
 * notification stays in the shade after the tap. It shares id 0 with the geofence notifications,
 * so each replaces the other.
 */
package tv.dorsalia.rabbletv

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.text.TextUtils
import timber.log.Timber
import tv.dorsalia.rabbletv.view.splash.SplashActivity

class DorsaliaScheduledNotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive")
            val resultIntent = Intent(context, SplashActivity::class.java)
                    .setData(intent.data)

            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(SplashActivity::class.java)
            stackBuilder.addNextIntent(intent)

            // extras!! throws if the broadcast carries no extras at all.
            val placeId = intent.extras!!.get("ARG_PLACE_ID")
            val placeName = intent.extras!!.get("ARG_PLACE_NAME")

            if (TextUtils.isEmpty(placeName.toString()) || TextUtils.isEmpty(placeId.toString()))
            { Timber.d("not sending geofence notification"); return}

            Timber.d("send DorsaliaScheduledNotificationReceiver notification")

            val name = placeName.toString()

            // The name Cafe gives "Join us at Cafe! Tap here to see today's special offers."
            val notTitle = "Join us at %s! Tap here to see today's special offers."
                    .format(placeName)

            val id = placeId.toString()

            // keep the CPU awake while the notification is posted
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // onReceive runs on the main thread. The lock is held for at most 15 seconds and is
            // released after notify.
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "")
            //Acquire the lock
            wl.acquire(15000)

            val mNotificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager

            val resultIntentSplash = Intent(context, SplashActivity::class.java)


            // deep link to the place
            val deepURL = "%s/%s/%s".format("https://places.example", "places", id)
            // For id p1, the data URI ends in /places/p1, and SplashActivity receives it as its
            // intent data.
            resultIntentSplash.data = Uri.parse(deepURL)

            val stackBuilderSplash = TaskStackBuilder.create(context)
            stackBuilderSplash.addParentStack(SplashActivity::class.java)
            stackBuilderSplash.addNextIntent(resultIntentSplash)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // updates its extras.
            val resultPendingIntent = stackBuilderSplash.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)



            // setAutoCancel(false) keeps the notification in the shade after it is tapped.
            val mBuilder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notTitle)
                    .setContentText(name)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(false)
                    .setContentIntent(resultPendingIntent)


            val notification = mBuilder.build()
            mNotificationManager.notify(0, notification)
            //Release the lock
            wl.release()

        }
    }
