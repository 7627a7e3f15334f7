/*
 * Holds the icon of a team the user has already picked, plus a remove icon. bind updates only the
 * team icon. The remove icon is public so the caller can attach its own handling.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class TeamSearchMyTeamItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var searchSelectedTeamIcon : TeamIcon = itemView.findViewById(R.id.searchSelectedTeamIcon)
    var searchSelectedTeamRemoveIcon : ImageView = itemView.findViewById(R.id.searchSelectedTeamRemoveIcon)

    fun bind(selectedTeam: Team?) {
        searchSelectedTeamIcon.setIconForTeam(selectedTeam)
    }
}
