/*
 * Forwards a tap on a search result row to the listener, passing the team captured at bind time.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.view.View
import tv.dorsalia.rabbletv.model.firebase.Team

internal class TeamSearchResultClickListener(private val listener: TeamSearchResultItem.TeamSearchResultItemListener, private val team: Team) : View.OnClickListener {
    override fun onClick(view: View) {
        listener.onTeamSearchResultClicked(team)
    }
}
