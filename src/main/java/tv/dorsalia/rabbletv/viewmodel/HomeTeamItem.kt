/*
 * Shows a team's icon and name, and sends clicks on the whole row to a HomeTeamItemListener
 * through HomeTeamItemClickListener.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class HomeTeamItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var teamIcon = itemView.findViewById<TeamIcon>(R.id.homeTeamIcon)
    private var teamText = itemView.findViewById<TextView>(R.id.homeTeamText)

    fun bind(team: Team?, listener: HomeTeamItemListener) {
        teamIcon?.setIconForTeam(team)
        teamText?.text = team?.name
        // A null team still clears or sets the icon and name, but no click handler is registered
        // for it.
        if (team != null) {
            itemView?.setOnClickListener(HomeTeamItemClickListener(listener, team))
        }
    }

    interface HomeTeamItemListener {
        fun onHomeTeamClicked(team: Team)
    }
}
