/*
 * View holder for one team row: it looks up the name and icon views once when created, then bind
 * writes the team name and asks TeamIcon to draw that team.
 */
package tv.dorsalia.rabbletv.view.place

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class PlaceTeamItem(itemView: View): RecyclerView.ViewHolder(itemView) {

    val name = itemView.findViewById<TextView>(R.id.placeTeamItemName)
    val icon = itemView.findViewById<TeamIcon>(R.id.placeTeamItemIcon)

    fun bind(team: Team) {
        name.text=team.name
        icon.setIconForTeam(team)
    }
}
