/*
 * Serializable record of one team's id and league grouping; Team.inConference matches its
 * conference field.
 */
package tv.dorsalia.rabbletv.model.firebase

import java.io.Serializable

class StatsTeam : Serializable {
    val id: Int? = null
    val league: String? = null
    val conference: String? = null
    val division: String? = null
    val subDivision: String? = null
}
