/*
 * Builds a map holding the league name, with type topTeams.
 */
package tv.dorsalia.rabbletv.model.firebase.search

class SearchTeamsByLeague(league: String) {

    val req = HashMap<String, String>()
    init {
        req["league"] = league
        req["type"] = "topTeams"
    }
}
