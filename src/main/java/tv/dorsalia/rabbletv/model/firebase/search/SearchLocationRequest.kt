/*
 * Holds a location's latitude and longitude with the type placesNearby; the no-argument
 * constructor leaves all three fields null.
 */
package tv.dorsalia.rabbletv.model.firebase.search

import android.location.Location

class SearchLocationRequest() {
    var lat: Double? = null
    var lon: Double? = null
    var type: String? = null

    constructor(location: Location) : this() {
        lat = location.latitude
        lon = location.longitude
        type = "placesNearby"
    }

}
