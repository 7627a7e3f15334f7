/*
 * Lists a league's teams, optionally narrowed to one conference, with each row stretched nearly to
 * the screen width. filter replaces filteredTeams, which both the count and the binding read.
 * Tapping a row turns the team's id into a watchParty Uri and passes it to the listener, if there
 * is one.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.viewmodel.LeagueTeamResultView

class TeamLeagueAdapter(
        val teams: List<Team>,
        val listener: LeagueFragment.OnLeagueListener?
) : RecyclerView.Adapter<LeagueTeamResultView>() {

    var filteredTeams: List<Team>? = teams

    fun filter(conf: String?) {
        // A null conference leaves the previous subset in place, yet the list is still redrawn.
        conf?.also {
            filteredTeams = teams.filter { t ->
                t.inConference(it)
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = filteredTeams?.size ?: 0

    override fun onBindViewHolder(holder: LeagueTeamResultView, position: Int) {
        filteredTeams?.also {
            // Skips binding when the position is past the end of the subset.
            if (it.size > position) {
                holder.bind(it[position])
            }
        }

        holder.itemView.setOnClickListener {
            Timber.d("onclick")
            // Uses the position captured at bind time to find the tapped team.
            filteredTeams?.get(position)?.also { t ->
                Timber.d("onTeamClkicked: %s", t.id)
                listener?.also {
                    var uri = Uri.parse(String.format("watchParty?team=%s", t.id))
                    it.onTeamClicked(uri)
                }
            } ?: Timber.d("t was null")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeagueTeamResultView {
        val inflater = parent.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val v = inflater.inflate(R.layout.item_league_team_view, parent, false)
        // Minimum width is the real screen width minus 40 dp; e.g. if the screen is 1080 px wide
        // and dpToPx gives 120, the minimum is 960 px.
        v.minimumWidth = UIUtils.getRealScreenSize(v.context).x - UIUtils.dpToPx(v.context, 40)

        return LeagueTeamResultView(v)
    }

}
