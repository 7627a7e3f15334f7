/*
 * Persists geofences as Gson JSON in the private "DORSALIA_GEOFENCES" SharedPreferences file, one
 * entry per geofence id, plus a timestamp kept under GEO_PREFS_LAST. A process-wide cached list
 * mirrors what has been read. loadGeofences adds stored entries whose id is not yet cached, then
 * sorts the list. removeGeofence deletes the stored entry, prunes it from the cache and reloads.
 * clearGeofencePrefs drops every entry except the timestamp and empties the cache.
 */
package tv.dorsalia.rabbletv.data

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import java.util.Calendar
import java.util.Collections
import timber.log.Timber

object GeofencePrefs {

    /**
     * The Gson instance is created lazily by addGeofence or loadGeofences, whichever runs first.
     */
    private var gson: Gson? = null
    private var geofences: ArrayList<DorsaliaGeofence>? = null

    /**
     * Records the current time in milliseconds under GEO_PREFS_LAST; load and clear both skip that
     * key.
     */
    fun setLastTripped(context: Context) {
        val pref = context.getSharedPreferences("DORSALIA_GEOFENCES", Context.MODE_PRIVATE)
        val editor = pref.edit()

        val cal = Calendar.getInstance()

        editor.putLong("GEO_PREFS_LAST", cal.timeInMillis)
        editor.apply()
    }

    fun addGeofence(context: Context, geofence: DorsaliaGeofence) {
        val pref = context.getSharedPreferences("DORSALIA_GEOFENCES", Context.MODE_PRIVATE)
        val editor = pref.edit()

        if (gson == null) {
            gson = Gson()
        }

        Timber.d("Adding geofence: %s", geofence.id)

        // Deletes the stored entry and its cached copy, and reloads the cache; the put below writes
        // the same key either way.
        removeGeofence(context, geofence.id)

        // The key is the geofence id, so adding the same id again overwrites the entry. The new
        // value reaches the cached list only on the next loadGeofences call, because the reload in
        // removeGeofence ran before this put.
        editor.putString(geofence.id, gson!!.toJson(geofence))
        editor.apply()
    }

    fun clearGeofencePrefs(context: Context) {
        val pref = context.getSharedPreferences("DORSALIA_GEOFENCES", Context.MODE_PRIVATE)
        val editor = pref.edit()

        // Tracks whether anything was removed, so apply runs only then; a file holding just the
        // timestamp is left untouched.
        var hasRemoved = false

        val all = pref.all
        for ((key) in all) {
            Timber.d("got key: %s", key)
            if (key != "GEO_PREFS_LAST") {
                editor.remove(key)
                hasRemoved = true
            }
        }

        // The cache is emptied even when nothing was removed; if it was never loaded, this call
        // does nothing.
        geofences?.clear()
        if (hasRemoved) {
            editor.apply()
        }
    }

    /**
     * Returns the shared cached list itself, not a copy, so callers see later removals and reloads
     * through it.
     */
    fun loadGeofences(context: Context): ArrayList<DorsaliaGeofence>? {
        val pref = context.getSharedPreferences("DORSALIA_GEOFENCES", Context.MODE_PRIVATE)

        // The cached list persists across calls and is only added to here; the removals prune it.
        if (geofences == null) {
            geofences = ArrayList()
        }

        if (gson == null) {
            gson = Gson()
        }

        val all = pref.all
        for ((key) in all) {
            Timber.d("got key: %s", key)
            if (key != "GEO_PREFS_LAST") {
                // Every key except GEO_PREFS_LAST is expected to hold a JSON string; null or empty
                // values are skipped.
                val json = pref.getString(key, null)
                if (!TextUtils.isEmpty(json)) {
                    val geofence = gson!!.fromJson(json, DorsaliaGeofence::class.java)
                    // Matching is by id, so a stored entry whose id is already cached is ignored
                    // and the cached copy stays as it is.
                    if (geofences?.none { it.id == geofence.id } == true) {
                        geofences?.add(geofence)
                        Timber.d("Got geofence: %s", geofence.id)
                    }
                }
            }
        }

        // Sorts by id through DorsaliaGeofence.compareTo.
        Collections.sort(geofences as ArrayList<DorsaliaGeofence>)

        Timber.d("Loaded %d geofences", geofences?.size)
        return geofences
    }

    fun removeGeofence(context: Context, geofenceId: String) {
        Timber.d("removing geofence: %s", geofenceId)
        val pref = context.getSharedPreferences("DORSALIA_GEOFENCES", Context.MODE_PRIVATE)
        val editor = pref.edit()

        editor.remove(geofenceId)
        editor.apply()
        // Pruning is needed because loadGeofences only ever adds entries; without it the removed
        // geofence would stay cached.
        geofences?.removeAll { it.id == geofenceId }
        loadGeofences(context)
    }

    /**
     * Delegates by id, so any geofence with the same id is removed, not just this instance.
     */
    fun removeGeofence(context: Context, geofence: DorsaliaGeofence) {
        removeGeofence(context, geofence.id)
    }
}
