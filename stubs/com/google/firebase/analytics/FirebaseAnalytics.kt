// Stand-in for Firebase Analytics (not served): logged events are kept in this process, in order.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /** Each event logged: its name and parameters (tests read it). */
    val loggedEvents = ArrayList<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(Pair(name, params))
    }

    /** Nothing is sent anywhere, so there is no user to tag the events with. */
    fun setUserId(id: String?) {}

    companion object {
        private val analytics = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = analytics
    }
}
