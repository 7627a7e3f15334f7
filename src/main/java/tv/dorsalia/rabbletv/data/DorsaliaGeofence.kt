/*
 * Holds one geofence tied to a place: an id, the place's id and name, a centre point as an Android
 * Location, and a type of PLACE_DWELL or CITY. The constructors take either raw latitude and
 * longitude or a ready Location, and the type either as the enum or as its name. A name goes
 * through valueOf, which throws IllegalArgumentException when it matches no constant. Instances
 * order by id alone, and GeofencePrefs stores them as Gson JSON and sorts its list by that order.
 */
package tv.dorsalia.rabbletv.data

import android.location.Location
import tv.dorsalia.rabbletv.model.firebase.Place

class DorsaliaGeofence : Comparable<DorsaliaGeofence> {
    val id: String
    val placeId: String
    val placeName: String

    /**
     * A string type is matched by valueOf against the constant name, so "CITY" resolves here and
     * "city" throws.
     */
    enum class DorsaliaGeofenceType constructor(type: String) {
        PLACE_DWELL("PLACE_DWELL"),
        CITY("CITY")
    }

    lateinit var location: Location
    val type: DorsaliaGeofenceType

    constructor(geofenceId: String, placeId: String, placeName: String, lat: Double, lng: Double, type: String) {
        this.id = geofenceId
        this.placeId = placeId
        this.placeName = placeName

        location = Location("")
        location.latitude = lat
        location.longitude = lng

        this.type = DorsaliaGeofenceType.valueOf(type)
    }

    constructor(geofenceId: String, placeId: String, placeName: String, lat: Double, lng: Double, type: DorsaliaGeofenceType) {
        this.id = geofenceId
        this.placeId = placeId
        this.placeName = placeName

        location = Location("")
        location.latitude = lat
        location.longitude = lng

        this.type = type
    }

    constructor(geofenceId: String, placeId: String, placeName: String, location: Location, type: String) {
        this.id = geofenceId
        this.placeId = placeId
        this.placeName = placeName

        // The caller's Location object is kept by reference, so later changes the caller makes to
        // it also show up here.
        this.location = location

        this.type = DorsaliaGeofenceType.valueOf(type)
    }

    constructor(geofenceId: String, placeId: String, placeName: String, location: Location, type: DorsaliaGeofenceType) {
        this.id = geofenceId
        this.placeId = placeId
        this.placeName = placeName

        this.location = location

        this.type = type
    }

    /**
     * The id becomes the type name plus the place id, so place id "abc" gives "PLACE_DWELL_abc".
     * Each !! throws NullPointerException when the place has no id, name or coordinates.
     */
    constructor(place: Place) {
        id = DorsaliaGeofenceType.PLACE_DWELL.name + "_" + place.id!!
        placeId = place.id!!
        placeName = place.name!!

        location = Location("")
        location.latitude = place.coordinates!!.geo.latitude
        location.longitude = place.coordinates!!.geo.longitude

        type = DorsaliaGeofenceType.PLACE_DWELL
    }

    /**
     * Ids compare as strings, so "CITY_x" sorts before "PLACE_DWELL_a".
     */
    override fun compareTo(other: DorsaliaGeofence): Int {
        return id.compareTo(other.id)
    }

    override fun toString(): String {
        return "DorsaliaGeofence(id='$id', placeId='$placeId', placeName='$placeName', type=$type, location=$location)"
    }
}
