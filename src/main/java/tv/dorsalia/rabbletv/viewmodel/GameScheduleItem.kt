/*
 * Fills one game schedule row from a GameSchedule, or from an Event that carries one. It picks a
 * league placeholder icon and tints it grey. It labels the start as "Today", "Tomorrow" or a full
 * date, and shows the start time with a separating bullet. It also fills both team icons and
 * names. bind(Event) needs statsGameData to be non-null; it binds that schedule first and then
 * shows or hides the audio indicator views. View lookups may return null and are written with safe
 * calls, so a layout without one of these views simply skips it; the line_game view is the
 * exception, since its lookup is asserted non-null.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.model.firebase.GameSchedule
import tv.dorsalia.rabbletv.utils.DateUtils
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class GameScheduleItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    @SuppressLint("SimpleDateFormat")
    val sdfTime = SimpleDateFormat("h:mm a")
    @SuppressLint("SimpleDateFormat")
    val sdfDateTime = SimpleDateFormat("EEEE MM/dd @ h:mm a")

    private val leagueIcon = itemView.findViewById<ImageView>(R.id.gameScheduleLeagueIcon)
    private val timeLine = itemView.findViewById<View>(R.id.gameScheduleTimeLine)
    private val relativeTime = itemView.findViewById<TextView>(R.id.gameScheduleRelativeTime)
    private val date = itemView.findViewById<TextView>(R.id.gameScheduleDate)
    private val bullet = itemView.findViewById<TextView>(R.id.gameScheduleBullet)
    private val time = itemView.findViewById<TextView>(R.id.gameScheduleTime)
    private val team1Icon = itemView.findViewById<TeamIcon>(R.id.gameScheduleTeam1Icon)
    private val team2Icon = itemView.findViewById<TeamIcon>(R.id.gameScheduleTeam2Icon)
    private val team1Name = itemView.findViewById<TextView>(R.id.gameScheduleTeam1Name)
    private val team2Name = itemView.findViewById<TextView>(R.id.gameScheduleTeam2Name)
    private val leftContainer = itemView.findViewById<LinearLayout>(R.id.gameScheduleLeftContainer)
    private val timeContainer = itemView.findViewById<LinearLayout>(R.id.gameScheduleTimeContainer)
    private val lineGame = itemView.findViewById<View>(R.id.line_game)!!
    private val gameBool = itemView.findViewById<TextView>(R.id.GameBool)
    private val gameAudioText = itemView.findViewById<TextView>(R.id.GameAudioText)
    /**
     * Month name, unpadded day and four-digit year; both date branches below use this format.
     */
    val sdf = SimpleDateFormat("MMMM d, yyyy")


    /**
     * Throws if statsGameData is null, because the schedule is bound before the audio flag is
     * read.
     */
    fun bind(event: Event) {
        bind(event.statsGameData!!)

        // audio is a nullable Boolean, so null is treated the same as false and hides both audio
        // views.
        if (event.audio != null && event.audio!!) {
            gameAudioText?.visibility = VISIBLE
            gameBool?.visibility = VISIBLE
        } else {
            gameAudioText?.visibility = GONE
            gameBool?.visibility = GONE
        }
    }

    fun bind(gameSchedule: GameSchedule) {
        // Football is the fallback icon when the league is null or not in the list below.
        var leagueImageRes = R.drawable.place_football
        val team = gameSchedule.team1

        if (team != null) {
            // The league is upper-cased before matching, so for example "mls" becomes "MLS" and
            // selects the soccer icon.
            when (team.league?.toUpperCase()) {
                "EPL", "MLS" -> leagueImageRes = R.drawable.place_soccer
                "NBA" -> leagueImageRes = R.drawable.place_basketball
                "MLB", "MILB" -> leagueImageRes = R.drawable.place_baseball
                "NHL" -> leagueImageRes = R.drawable.place_hockey
                else -> {
                }
            }
            // The icon is only replaced when team1 is set; otherwise the holder keeps whatever
            // drawable it already shows.
            leagueIcon?.setImageDrawable(ContextCompat.getDrawable(itemView.context, leagueImageRes))
            // SRC_ATOP paints grey only where the drawable has pixels, which keeps the
            // placeholder's shape.
            leagueIcon?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.dorsaliaGreyDark), PorterDuff.Mode.SRC_ATOP)
        }

        // When activeStart is null, the relative label, date and time views are all left
        // unchanged.
        if (gameSchedule.activeStart != null) {
            // start times
            val tomorrowsDate = Calendar.getInstance()
            tomorrowsDate.add(Calendar.DAY_OF_YEAR, 1)
            val gameDate = Calendar.getInstance()
            gameDate.timeInMillis = gameSchedule.activeStart!!.time
            // "Today" is tested first, so a start later the same day never gets the "Tomorrow"
            // label. In every branch exactly one of relativeTime and date is shown.
            if (DateUtils.isToday(gameSchedule.activeStart!!)) {
                relativeTime?.text = "Today"
                date?.visibility = GONE
                relativeTime?.visibility = VISIBLE
            } else if (DateUtils.isWithinDaysFuture(gameSchedule.activeStart, 1)) {
                relativeTime?.text = "Tomorrow"
                date?.visibility = GONE
                relativeTime?.visibility = VISIBLE
            } else {
                relativeTime?.visibility = GONE
                date?.visibility = VISIBLE
            }
            val timeShort = DateUtils.shortTime(gameSchedule.activeStart!!)
            // The bullet only separates the date from the time, so it is shown and hidden together
            // with the time view.
            if (!TextUtils.isEmpty(timeShort)) {
                time?.visibility = VISIBLE
                bullet?.visibility = VISIBLE
            } else {
                time?.visibility = GONE
                bullet?.visibility = GONE
            }

            // isTba is nullable, and comparing it with true treats null as not TBA. A TBA game
            // shows the date one day after activeStart and the literal "TBD" in place of the time.
            if (gameSchedule.isTba == true) {
                val calendar = Calendar.getInstance()
                calendar.time = gameSchedule.activeStart
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                date?.text = sdf.format(calendar.time)
                time?.text = "TBD"
            } else {
                date?.text = sdf.format(gameSchedule.activeStart)
                time?.text = timeShort
            }
        }

        // Each team slot is filled only when its team is set. A null team leaves that slot's
        // existing icon and name unchanged.
        if (gameSchedule.team2 != null) {
            val team2 = gameSchedule.team2!!
            team1Icon?.setIconForTeam(team2)
            team1Name?.text = team2.name
        }

        if (gameSchedule.team1 != null) {
            val team1 = gameSchedule.team1!!
            team2Icon?.setIconForTeam(team1)
            team2Name?.text = team1.name
        }
    }
}
