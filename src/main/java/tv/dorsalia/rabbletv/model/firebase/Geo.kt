/*
 * Wraps a Firestore GeoPoint so a location can be passed through a Parcel. It can be built from a
 * GeoPoint, a maps LatLng, another Geo or a Parcel. The companion turns a Geo into an Android
 * Location. Only latitude and longitude are kept, and they are written and read in that order.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.GeoPoint
import kotlin.jvm.JvmField

class Geo(): Parcelable {
    /**
     * The no-arg constructor leaves geo unset. Reading it before assignment throws
     * UninitializedPropertyAccessException, and that includes calls to toString, writeToParcel and
     * Location.
     */
    lateinit var geo: GeoPoint

    companion object {
        /**
         * Only latitude and longitude are copied into the new Location. Its other fields keep
         * their defaults.
         */
        fun Location(g:Geo): Location {
            val location = Location("")
            location.latitude = g.geo.latitude
            location.longitude = g.geo.longitude
            return location
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Geo> {
            override fun createFromParcel(inp: Parcel): Geo {
                return Geo(inp)
            }

            override fun newArray(size: Int): Array<Geo?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(parcel: Parcel):this() {
        val lat = parcel.readDouble()
        val lon = parcel.readDouble()
        geo = GeoPoint(lat, lon)
    }

    constructor(g:GeoPoint):this() {
        geo = g
    }
    constructor(latLng: LatLng):this() {
        geo = GeoPoint(latLng.latitude, latLng.longitude)
    }
    constructor(g:Geo):this() {
        // Builds a new GeoPoint rather than sharing the source's instance.
        geo = GeoPoint(g.geo.latitude, g.geo.longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Geo(geo=$geo)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(geo.latitude)
        out.writeDouble(geo.longitude)
    }
}
