package tv.dorsalia.rabbletv

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class DorsaliaMessaging : FirebaseMessagingService() {


    /**
     * This only logs and never shows anything. Notification payloads arrive here only while the
     * app is in the foreground.
     */
    override fun onMessageReceived(message: RemoteMessage) {

        Timber.d("From: " + message.from)

        // Check if message contains a data payload.
        if (message.data != null) {
            if (message.data.isNotEmpty())
                Timber.d("Message data payload: " + message.data)

        }

        // Check if message contains a notification payload.
        if (message.notification != null) {
            Timber.d("Message Notification Body: " + message.notification?.body)
        }
    }
}
