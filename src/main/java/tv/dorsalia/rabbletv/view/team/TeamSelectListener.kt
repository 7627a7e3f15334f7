/*
 * Selection count and membership that the team-search adapters read and change on taps.
 */
package tv.dorsalia.rabbletv.view.team

import tv.dorsalia.rabbletv.model.firebase.Team

interface TeamSelectListener {
    fun isTeamSelected(teamId: String): Boolean
    fun numTeamsSelected(): Int
    fun tryAddTeam(team: Team)
    fun tryRemoveTeam(teamId: String)
}
