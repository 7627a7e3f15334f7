/*
 * Forwards a tap on a row with a highlighted query match to the listener, reporting the captured
 * team.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.view.View
import tv.dorsalia.rabbletv.model.firebase.Team

internal class TeamSearchResultHighlightClickListener(private val listener: TeamSearchResultItem.TeamSearchResultItemListener, private val team: Team) : View.OnClickListener {
    override fun onClick(view: View) {
        listener.onTeamSearchResultClicked(team)
    }
}
