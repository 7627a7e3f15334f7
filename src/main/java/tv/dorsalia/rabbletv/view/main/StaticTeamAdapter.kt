/*
 * Shows a fixed list of teams and narrows it as the user types. The original teams list is never
 * changed; filteredTeams is the subset that the count and the binding read. setSearchText rebuilds
 * that subset and redraws every row, passing the new text along to each bind.
 */
package tv.dorsalia.rabbletv.view.main

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

class StaticTeamAdapter(private val listener: TeamSearchResultItem.TeamSearchResultItemListener, val teams : List<Team>, var txt: String) : RecyclerView.Adapter<TeamSearchResultItem>() {


    /**
     * Starts as the full list, so every team, even one with a null name, shows until the first
     * search.
     */
    private var filteredTeams: List<Team> = teams

    override fun getItemCount(): Int {
        Timber.d("getItemCount: %d", filteredTeams.size)
        return filteredTeams.size
    }


    override fun onBindViewHolder(holder: TeamSearchResultItem, position: Int) {
        Timber.d("onBindViewHolder")
        holder.bind(filteredTeams[position], listener, txt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamSearchResultItem {
        return TeamSearchResultItem(
                LayoutInflater.from(parent.context)
                        .inflate(
                                R.layout.item_team_search_result,
                                parent,
                                false
                        ))
    }

    fun setSearchText(txt: String) {
        Timber.d("setSearchText: %s", txt)
        this.txt = txt
        // Keeps a team whose name contains the text, ignoring case; a null name is dropped, and
        // empty text keeps all named teams.
        filteredTeams = teams.filter {
            it.name?.contains(txt.toLowerCase(), true) == true
        }
        Timber.d("filteredTeams.size: %d", filteredTeams.size)
        notifyDataSetChanged()
    }
}
