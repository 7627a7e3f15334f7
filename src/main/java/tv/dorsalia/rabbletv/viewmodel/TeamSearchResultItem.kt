/*
 * Shows one team in a result list as an icon, a name and a checkbox, with four bind overloads. Two
 * overloads hide the checkbox and route row taps to a listener. One of these also colours the part
 * of the name that matches the typed query. The other two set only the checked state, from a Team
 * or from a TeamStat's team. The views are found once in init and stay null if the layout lacks
 * them.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.TeamStat
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class TeamSearchResultItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Implemented by the host screen, which receives the team of the tapped row.
     */
    interface TeamSearchResultItemListener {
        fun onTeamSearchResultClicked(team: Team)
    }

    private var icon: TeamIcon? = null
    private var text: TextView? = null
    var searchResultChecked : AppCompatCheckBox? = null

    init {
        icon = itemView.findViewById(R.id.teamSearchResultItemIcon)
        text = itemView.findViewById(R.id.teamSearchResultItemText)
        searchResultChecked = itemView.findViewById(R.id.searchResultChecked)
    }

    fun bind(team: Team?, listener: TeamSearchResultItemListener) {
        icon?.setIconForTeam(team)
        text?.text = team?.name
        searchResultChecked?.visibility = View.GONE
        if (team != null) {
            itemView.setOnClickListener(TeamSearchResultClickListener(listener, team))
        }
    }

    fun bind(team: Team?, listener: TeamSearchResultItemListener, txt: String) {
        icon?.setIconForTeam(team)
        searchResultChecked?.visibility = View.GONE
        if (team != null) {
            itemView.setOnClickListener(TeamSearchResultHighlightClickListener(listener, team))
            val teamName = team.name?.toLowerCase()
            val length = txt.length
            // Highlighting happens only for a non-empty query that occurs in the name. Any other
            // case shows the plain name.
            if (length > 0 && teamName != null && teamName.contains(txt, true)) {
                val lowerCaseText = txt.toLowerCase()
                // Example: for the name "Red Hawks" and the query "haw", the lowercased name gives
                // start 4 and end 7. So "Haw" is coloured.
                val start = teamName.indexOf(lowerCaseText)
                val end = start + length
                Timber.d("Setting spannable color text: %d, %d", start, end)
                // The span sits on the original-case name, using offsets found in its lowercased
                // copy.
                val teamNameSpannable = Spannable.Factory.getInstance().newSpannable(team.name!!)
                val color = ContextCompat.getColor(itemView.context, R.color.dorsaliaYellow)
                teamNameSpannable.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // BufferType.SPANNABLE keeps the colour span when the text is stored.
                text?.setText(teamNameSpannable, TextView.BufferType.SPANNABLE)
            }
            else {
                text?.text = team.name
            }
        }
    }

    fun bind(team: Team?, checked: Boolean) {
        icon?.setIconForTeam(team)
        text?.text = team?.name
        // The selection-mode overloads change neither the checkbox visibility nor the row's click
        // handler.
        searchResultChecked?.isChecked = checked
    }

    /**
     * Reads the team from a TeamStat. A null stat or a null team leaves the name null.
     */
    fun bind(resultTeam: TeamStat?, checked: Boolean) {
        icon?.setIconForTeam(resultTeam?.team)
        text?.text = resultTeam?.team?.name
        searchResultChecked?.isChecked = checked
    }
}
