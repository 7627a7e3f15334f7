/*
 * Holds a named coordinate and a LocationMode, and lets them pass between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same order: name, lat, lng,
 * then the mode as one string. The CREATOR companion sends unparcelling to that constructor.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import timber.log.Timber

class DorsaliaLocation() : Parcelable {

    var name: String? = null // Friendly name
    var lat: Double? = null
    var lng: Double? = null
    var mode: LocationMode? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        // readValue pairs with writeValue, so a null lat from the sender comes back as null rather
        // than 0.0.
        lat = parcel.readValue(Double::class.java.classLoader) as? Double
        lng = parcel.readValue(Double::class.java.classLoader) as? Double
        this.mode = null
        // A null string leaves mode null. An empty or unrecognised string also gives null, so only
        // the three enum names restore a mode.
        parcel.readString()?.let {
            if (it != "" ) {
                if (it == "ALL") {
                    mode = DorsaliaLocation.LocationMode.ALL
                } else if (it == "CURRENT") {
                    mode = DorsaliaLocation.LocationMode.CURRENT
                } else if (it == "SEARCH") {
                    mode = DorsaliaLocation.LocationMode.SEARCH
                }
            } else {
                mode = null
            }
        }
        // Logs the ordinal, for example 2 for SEARCH, or -1 when no mode was read.
        Timber.d("DorsaliaLocation read parcel: %s", mode?.ordinal ?: -1)
    }

    /**
     * Each i equals the constant's ordinal, from 0 to 2, but the parcel carries the name, not i.
     */
    enum class LocationMode(val i: Int) {
        ALL(0),
        CURRENT(1),
        SEARCH(2)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A real fix overwrites name with the provider and sets both coordinates. A null fix only
     * changes name to "Current" when the mode is CURRENT and keeps any earlier coordinates; for
     * other modes it does nothing.
     */
    fun setLocation(loc: Location?) {
        if (loc != null) {
            name = loc.provider
            lat = loc.latitude
            lng = loc.longitude
        } else if (mode == LocationMode.CURRENT) {
            name = "Current"
        }
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeValue(lat)
        parcel.writeValue(lng)
        mode?.let {
            if (it == LocationMode.ALL) {
                parcel.writeString("ALL")
            }
            else if (it == LocationMode.CURRENT)
                parcel.writeString("CURRENT")
            else if (it == LocationMode.SEARCH) {
                parcel.writeString("SEARCH")
            }
        }
        // A null entry keeps the parcel aligned with the reader when no mode is set
        if (mode == null) {
            parcel.writeString(null)
        }

    }

    companion object CREATOR : Parcelable.Creator<DorsaliaLocation> {
        override fun createFromParcel(parcel: Parcel): DorsaliaLocation {
            return DorsaliaLocation(parcel)
        }

        override fun newArray(size: Int): Array<DorsaliaLocation?> {
            return arrayOfNulls(size)
        }
    }

}
