/*
 * Binds a league team search result. It shows the team name over a top-to-bottom gradient that
 * runs from black to the team's first color. When the team has no colors, the gradient ends in the
 * app's dark blue instead.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.LeagueTeamResult
import tv.dorsalia.rabbletv.model.firebase.Team

class LeagueTeamResultView (itemView: View): RecyclerView.ViewHolder(itemView){

    val name = itemView.findViewById<TextView>(R.id.teamLeagueResultTeamName)
    val layout = itemView.findViewById<ConstraintLayout>(R.id.teamLeagueResultItem)
    val card = itemView.findViewById<CardView>(R.id.teamLeagueResultCard)

    /**
     * A result with no team leaves every view unchanged.
     */
    fun bind(model: LeagueTeamResult) {
        model.team?.let {
            bind(it)
        }
    }

    fun bind(team: Team) {
        name?.text = team.name

        val colors = IntArray(2)
        colors[0] = Color.BLACK

        if(team.colors != null) {
            // The first color entry is stored without a '#', so "1A2B3C" becomes "#1A2B3C".
            // parseColor throws on text that is not a valid color.
            colors[1] = Color.parseColor("#" + team.colors!![0])
        }else {
            colors[1] = ContextCompat.getColor(itemView.context, R.color.dorsaliaBlueDark)
        }

        // Each bind builds a new two-stop drawable; the first array entry, black, is placed at the
        // top.
        layout?.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)


    }
}
