/*
 * Plain holder that pairs a team with two optional integer counts, count and official.
 */
package tv.dorsalia.rabbletv.model.firebase

class LeagueTeamResult {
    var team: Team? = null
    var count: Int? = null
    var official: Int? = null
}
