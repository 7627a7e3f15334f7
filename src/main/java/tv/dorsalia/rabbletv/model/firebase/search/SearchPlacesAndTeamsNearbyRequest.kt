/*
 * Builds a request map holding latitude, longitude and the type placesNearby, plus a teams list of
 * ids.
 */
package tv.dorsalia.rabbletv.model.firebase.search

import android.location.Location
import tv.dorsalia.rabbletv.model.firebase.Team

class SearchPlacesAndTeamsNearbyRequest(location: Location, teams: List<Team>?) {

    val req = HashMap<String, Any?>()

    init {
        req["lat"] = location.latitude
        req["lon"] = location.longitude
        req["type"] = "placesNearby"

        // A null or empty list adds no teams key. Teams with a null id are skipped, so the key can
        // hold an empty list.
        if (teams != null && !teams.isEmpty()) {
            // add ids of teams to request
            val teamIds = ArrayList<String>()
            for (team in teams) {
                if (team.id != null)
                    teamIds.add(team.id!!)

            }
            req["teams"] = teamIds
        }
    }
}
