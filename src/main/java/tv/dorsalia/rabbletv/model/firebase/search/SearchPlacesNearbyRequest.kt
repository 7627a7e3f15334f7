/*
 * Wraps a SearchLocationRequest under req; the no-argument constructor leaves req null.
 */
package tv.dorsalia.rabbletv.model.firebase.search

import android.location.Location

class SearchPlacesNearbyRequest() {
    var req: SearchLocationRequest? = null

    constructor(location: Location) : this() {
        req = SearchLocationRequest(location)
    }
}
