/*
 * Builds a request map holding latitude, longitude and the type placesNearby2.
 */
package tv.dorsalia.rabbletv.model.firebase.search

import android.location.Location
import android.text.TextUtils
import tv.dorsalia.rabbletv.model.firebase.Team

class SearchPlacesAndTeamNearbyRequest(location: Location, team: Team?) {
    val req = HashMap<String, Any>()

    init {
        req["lat"] = location.latitude
        req["lon"] = location.longitude
        req["type"] = "placesNearby2"

        // A null team, or one with a null or empty id, leaves the team key out rather than sending
        // an empty value.
        if (team != null && !TextUtils.isEmpty(team.id))
            req["team"] = team.id!!
    }
}
