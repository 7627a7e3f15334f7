/*
 * Shows a caller-owned mutable list of teams as square cells, holding at most six and never fewer
 * than one through removal. addTeam and removeTeam edit that list in place, post the matching
 * RecyclerView notification, then call listener.onTeamsChanged. Taps on a bound cell go to
 * listener.onTeamClicked. The cell size is computed once, on the first view holder created.
 */
package tv.dorsalia.rabbletv.view.team

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.viewmodel.TeamSearchMyTeamItem

class TeamSelectionAdapter(val listener: SelectedTeamsListener,
                           val teams: MutableList<Team>)
    : RecyclerView.Adapter<TeamSearchMyTeamItem>() {

    val MAX_SIZE: Int = 6
    var cellSize: Int? = null

    fun addTeam(team: Team) {
        val index = teams.size
        // Adds past six teams are silently dropped; the old size doubles as the insert position.
        if (index >= MAX_SIZE) return
        teams.add(team)
        notifyItemInserted(index)
        listener.onTeamsChanged()
    }

    fun contains(teamId: String?): Boolean {
        // The !! throws if teamId is null; an empty id returns false without searching.
        return if (teamId!!.isNotEmpty()) teams.find { it.id == teamId } != null else false
    }

    /**
     * Returns the backing list itself, so later adds and removes show up through it.
     */
    val selectedTeams: List<Team> get() = teams

    override fun getItemCount(): Int = teams.size

    fun indexOf(teamId: String): Int {
        return teams.indexOfFirst { it.id == teamId }
    }

    override fun onBindViewHolder(holder: TeamSearchMyTeamItem, position: Int) {
        val team = teams[position]
        Timber.d("binding team: %s %s", team.name, team.colors?.get(0))
        holder.bind(team)
        holder.itemView?.setOnClickListener { listener.onTeamClicked(team) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamSearchMyTeamItem {
        val inflater = parent.context?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_team_search_selected, parent, false)
        if (cellSize == null) {
            // The real screen width is split into MAX_SIZE parts, so on a 1080-pixel-wide screen
            // each cell is 180 by 180 pixels and six cells span the width.
            cellSize = UIUtils.getRealScreenSize(parent.context).x / MAX_SIZE
        }
        val layoutParams = view.layoutParams
        if (cellSize != null) {
            layoutParams.height = cellSize!!
            layoutParams.width = cellSize!!
        }

        return TeamSearchMyTeamItem(view)
    }

    fun removeTeam(teamId: String) {
        // The last remaining team can't be removed; unknown ids are ignored.
        if (teams.size <= 1) return
        val index = indexOf(teamId)
        if (index != -1) {
            teams.removeAt(index)
            notifyItemRemoved(index)
            listener.onTeamsChanged()
        }
    }

    interface SelectedTeamsListener {
        fun onTeamsChanged()
        fun onTeamClicked(team: Team)

    }

}
