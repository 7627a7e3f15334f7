/*
 * Shows Firestore team statistics as selectable search rows, each bound to the team inside the
 * stat. Selection state lives in the TeamSelectListener: binding reads it to check the row, and a
 * tap adds or removes the team through it. deselect asks for one row to be rebound, so its check
 * mark follows a change made elsewhere.
 */
package tv.dorsalia.rabbletv.view.team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.TeamStat
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

class PopularTeamsAdapter(
        private val searchListener: TeamSelectListener,
        options: FirestoreRecyclerOptions<TeamStat>
) : FirestoreRecyclerAdapter<TeamStat, TeamSearchResultItem>(options) {

    /**
     * Rebinds the first row whose stat holds this team id, so onBindViewHolder rereads
     * isTeamSelected; an id with no row does nothing.
     */
    fun deselect(teamId: String) {
        snapshots.forEachIndexed { index, teamStat ->
            if (teamStat.team?.id == teamId) {
                notifyItemChanged(index)
                return
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamSearchResultItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val teamView = inflater.inflate(R.layout.item_team_search_result, parent, false)
        return TeamSearchResultItem(teamView)
    }

    override fun onBindViewHolder(holder: TeamSearchResultItem, position: Int, resultTeam: TeamStat) {
        val team = resultTeam.team

        // A stat without a team gets an unchecked row and no click listener, which clears any
        // listener a recycled holder kept.
        if (team == null) {
            Timber.w("Null teamresult")
            holder.bind(resultTeam, false)
            holder.itemView?.setOnClickListener(null)
            return
        }

        holder.bind(team, searchListener.isTeamSelected(team.id!!))

        val onClickListener = View.OnClickListener {
            // Resets the check box to the listener's state first, so a refused tap leaves the row
            // showing what is really selected.
            holder.searchResultChecked?.isChecked = searchListener.isTeamSelected(team.id!!)

            // Six teams is the cap: with six selected, tapping an unselected team changes nothing.
            if (searchListener.numTeamsSelected() == 6 && !searchListener.isTeamSelected(team.id!!)) {
                return@OnClickListener
            }


            if (searchListener.isTeamSelected(team.id!!) && searchListener.numTeamsSelected() == 1) {
                // The last selected team cannot be removed
                return@OnClickListener
            }

            // Example: with three selected, tapping a selected team unchecks and removes it,
            // leaving two; with five selected, tapping an unselected one checks and adds it,
            // making six.
            if (searchListener.isTeamSelected(team.id!!) && searchListener.numTeamsSelected() > 1) {
                Timber.d("%s isTeamSelected: TRUE && numTeamsSelected: %d", team.name, searchListener.numTeamsSelected())
                holder.searchResultChecked?.isChecked = false
                searchListener.tryRemoveTeam(team.id!!)
            } else if (!searchListener.isTeamSelected(team.id!!) && searchListener.numTeamsSelected() < 6) {
                Timber.d("%s isTeamSelected: FALSE && numTeamsSelected: %d", team.name, searchListener.numTeamsSelected())
                holder.searchResultChecked?.isChecked = true
                searchListener.tryAddTeam(team)
            } else {
                Timber.d("XXX %s isTeamSelected %s && numTeamsSelected: %d", team.name, searchListener.isTeamSelected(team.id!!), searchListener.numTeamsSelected())
            }
        }

        holder.itemView?.setOnClickListener(onClickListener)
    }


}
