/*
 * Builds a request map for a team search, or a nearby search when no team is given.
 */
package tv.dorsalia.rabbletv.model.firebase.search

import android.location.Location
import android.text.TextUtils
import tv.dorsalia.rabbletv.model.firebase.Team

class SearchPlacesByTeamRequest(location: Location?, team: Team?) {
    val req = HashMap<String, Any>()

    init {
        // A null location adds no lat or lon keys, while type and team are always set.
        if (location != null) {
            req["lat"] = location.latitude
            req["lon"] = location.longitude
        }
        // A team with an empty id counts as no team and takes the else branch.
        if (team != null && !TextUtils.isEmpty(team.id)) {
            req["team"] = team.id!!
            req["type"] = "watch"
        } else {
            // if team not selected do placesNearby instead
            req["type"] = "placesNearby"
            req["team"] = ""
        }
    }
}
