/*
 * Holds a single Team, so a row click calls onHomeTeamClicked with that team regardless of which
 * view was clicked.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.view.View
import tv.dorsalia.rabbletv.model.firebase.Team

internal class HomeTeamItemClickListener(private val listener: HomeTeamItem.HomeTeamItemListener, private val team: Team) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener.onHomeTeamClicked(team)
    }
}
