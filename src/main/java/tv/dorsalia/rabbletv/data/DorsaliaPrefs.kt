/*
 * Keeps one saved location (latitude, longitude, display text and mode) in a private
 * SharedPreferences file and turns it back into a DorsaliaLocation. saveLocation writes the
 * coordinates and text only when a Location is given, but it always writes the mode, so a null
 * location keeps the old coordinates under a new mode. getLocation reads all four values back. It
 * leaves lat, lng and name null if they were never saved, and the mode defaults to CURRENT.
 */
package tv.dorsalia.rabbletv.data

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation

class DorsaliaPrefs(context: Context) {

    private val prefsFileName = "tv.dorsalia.rabbletv.prefs"

    private val latKey = "SAVED_LOCATION_LAT"
    private val lngKey = "SAVED_LOCATION_LNG"
    private val textKey = "SAVED_LOCATION_TEXT"
    private val modeKey = "SAVED_LOCATION_MODE"

    /**
     * These public getters expose the key names so other code can read the same entries directly
     * from prefs.
     */
    val SAVED_LOCATION_LAT: String
        get() = latKey
    val SAVED_LOCATION_LNG: String
        get() = lngKey
    val SAVED_LOCATION_TEXT: String
        get() = textKey
    val SAVED_LOCATION_MODE: String
        get() = modeKey

    val prefs: SharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    fun saveLocation(location: Location?, locationMode: DorsaliaLocation.LocationMode) {
        if (location != null) {

            prefs.edit().putString(latKey, location.latitude.toString()).apply()
            prefs.edit().putString(lngKey, location.longitude.toString()).apply()

            when (locationMode) {
                DorsaliaLocation.LocationMode.CURRENT ->
                    prefs.edit().putString(textKey, "Current").apply()
                // In SEARCH mode the Location's provider string is stored as the display text.
                DorsaliaLocation.LocationMode.SEARCH ->
                    prefs.edit().putString(textKey, location.provider).apply()
                DorsaliaLocation.LocationMode.ALL ->
                    prefs.edit().putString(textKey, "All").apply()
            }

        }
        // The mode is saved as the enum ordinal, so reordering LocationMode entries changes what
        // saved values mean.
        prefs.edit().putInt(modeKey, locationMode.ordinal).apply()
    }

    fun getLocation(): DorsaliaLocation {
        val lat = prefs.getString(latKey, null)
        val lng = prefs.getString(lngKey, null)
        val text = prefs.getString(textKey, null)
        val mode = prefs.getInt(modeKey, DorsaliaLocation.LocationMode.CURRENT.ordinal)

        return DorsaliaLocation().apply {
            this.lat = lat?.toDouble()
            this.lng = lng?.toDouble()
            this.name = text
            // This indexes the enum values by the stored ordinal, so an ordinal outside the enum's
            // range would throw here.
            this.mode = DorsaliaLocation.LocationMode.values()[mode]
        }

    }

}
