// Stand-in for Firebase Remote Config (not served): values are the defaults the app sets, unless a
// fetched value has been activated. Nothing is fetched from a server: a test puts in serverValues
// what the server would send.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    /** What the server would send on a fetch (tests set values here). */
    val serverValues = HashMap<String, Any>()

    private var defaults: Map<String, Any> = HashMap()
    private var fetched: Map<String, Any> = HashMap()
    private val active = HashMap<String, Any>()

    val info = FirebaseRemoteConfigInfo()

    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults = HashMap(defaults)
    }

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        info.configSettings = settings
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.call {
        fetched = HashMap(serverValues)
        null
    }

    fun activateFetched(): Boolean {
        active.putAll(fetched)
        return fetched.isNotEmpty()
    }

    fun getLong(key: String) = (active[key] ?: defaults[key])?.toString()?.toLong() ?: 0L

    companion object {
        private val config = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = config
    }
}

class FirebaseRemoteConfigInfo internal constructor() {
    var configSettings = FirebaseRemoteConfigSettings.Builder().build()
        internal set
}
