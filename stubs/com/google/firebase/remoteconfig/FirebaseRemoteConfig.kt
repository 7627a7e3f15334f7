// Stand-in for Firebase Remote Config (not served): values are the defaults the app sets, unless a
// fetched value has been activated. A fetch brings serverValues: the stand-in server's values, from
// the seed's remoteConfig/android document (a test may change them).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MemoryStore

class FirebaseRemoteConfig private constructor() {

    /** What the server sends on a fetch. */
    val serverValues = HashMap<String, Any>().apply {
        FirebaseFirestore.getInstance() // loads the seed
        MemoryStore.read("remoteConfig/android")?.forEach { (key, value) -> if (value != null) put(key, value) }
    }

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

    /**
     * cacheExpirationSeconds is ignored; the real fetch may reuse a recent fetch instead.
     */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.call {
        fetched = HashMap(serverValues)
        null
    }

    /**
     * Returns true again when already activated, where the real method returns false.
     */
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
