/*
 * Fills one row of a place's event list, which shows either a scheduled event or a daily special.
 * bind picks the case by whether the wrapper holds an event. An event shows a team or calendar
 * icon, a relative start time from formatEventDate, and a subtitle that buildEventSubtitle builds
 * from its tags or description. A special shows a weekday heading and the special's text.
 * splitCamelCase turns tag keys into words, and the holder keeps its view references and date
 * formatters for reuse across binds.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.BindEventandSpecial
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class PlaceEventItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // view objects
    val calendarIcon: ImageView? =
            itemView.findViewById(R.id.eventCalendarIcon)
    /**
     * Shown only for events with a team; like the other views it may be null if the layout lacks
     * the id, so it is only touched through ?.
     */
    val teamIcon: TeamIcon? =
            itemView.findViewById(R.id.eventTeamIcon)
    val text1: TextView? =
            itemView.findViewById(R.id.eventText1)
    val text2: TextView? =
            itemView.findViewById(R.id.eventText2)

    // date formatters
    @SuppressLint("SimpleDateFormat")
    val sdfTime = SimpleDateFormat("h:mm a")

    /**
     * Used for events that are neither today nor tomorrow: full weekday name, two-digit month and
     * day, then 12-hour time with an AM/PM marker, with no year; sdfTime gives just the time part.
     */
    @SuppressLint("SimpleDateFormat")
    val sdfDateTime = SimpleDateFormat("EEEE MM/dd @ h:mm a")

    /**
     * Format the event start date for display
     * @param date the start date of the event
     * @return a string representing a human readable date
     */
    private fun formatEventDate(date: Date?): String {
        // A null start date yields an empty string instead of a label.
        return if (date != null) {
            val evDate = Calendar.getInstance()
            evDate.time = date
            val today = Calendar.getInstance()
            val tomorrow = Calendar.getInstance()
            // tomorrow is found by adding one day, which rolls into the next year when needed, so
            // an event on the first day of next year checked on the last day of this one is
            // labelled Tomorrow.
            tomorrow.add(Calendar.DAY_OF_YEAR, 1)

            // Both year and day-of-year must match, so the same day number in another year falls
            // through to the full date format.
            when {
                (evDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        evDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) ->
                    "Today @ " + sdfTime.format(date)
                (evDate.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) &&
                        evDate.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) ->
                    "Tomorrow @ " + sdfTime.format(date)
                else ->
                    sdfDateTime.format(date)
            }
        } else ""
    }

    /**
     * Bind an event or a daily special to this holder
     * @param event the event or special to show
     */
    fun bind(event: BindEventandSpecial) {

        // A wrapper holding an event is shown as an event; otherwise it is treated as a daily
        // special described by value and special.
        if (event.event != null) {
            // show or hide the calendar icon
            calendarIcon?.visibility = if (event.event?.team != null) View.GONE else View.VISIBLE

            // A team swaps the calendar icon for that team's icon, so one of the two is visible
            // after this step.
            if (event.event?.team != null) {
                teamIcon?.visibility = View.VISIBLE
                teamIcon?.setIconForTeam(event.event?.team)
            } else {
                teamIcon?.visibility = View.GONE
            }
            val dateText = formatEventDate(event.event?.eventStartDate)
            val subtitle = buildEventSubtitle(event.event!!)

            Timber.d("text1: %s", dateText)
            Timber.d("text2: %s", subtitle)

            text1?.text = formatEventDate(event.event?.eventStartDate)

            text2?.text = buildEventSubtitle(event.event!!)
        } else {
            val today = Calendar.getInstance()
            val eventDate = Calendar.getInstance()
            val tomorrow = Calendar.getInstance()

            // value is the special's offset in days from today and must be non-null here or !!
            // throws; adding to DAY_OF_WEEK moves the date forward that many days.
            eventDate.add(Calendar.DAY_OF_WEEK, event.value!!)
            tomorrow.add(Calendar.DAY_OF_WEEK, 1)

            val todayDay = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
            val eventDay = eventDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
            val tomorrowDay = tomorrow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())

            // Days are compared by their localized weekday names only; for example, value 2 on a
            // Monday gives Wednesday, and text1 reads Wednesday's Special.
            if (todayDay == eventDay) {
                text1?.text = "Today's Special"
            } else if (eventDay == tomorrowDay) {
                text1?.text = "Tommorow's Special"
            } else {
                text1?.text = "$eventDay's Special"
            }

            // Specials show the calendar icon and hide the team icon.
            calendarIcon?.visibility = View.VISIBLE
            teamIcon?.visibility = View.GONE
            text2?.text = event.special

        }
    }

    companion object {

        /**
         * Builds the event subtitle.
         * @param event an event
         * @return the watch party and the tags of the event, or its description when it has no tags
         */
        private fun buildEventSubtitle(event: Event): String? {
            // Example: tags {watchParty=true, happyHour=true} with a team named Home give "Home
            // Watch Party + Happy Hour"; tags {happyHour=true, liveMusic=true} give "Happy Hour +
            // Live Music".
            var text = ""

            // A null or empty tag map falls back to the description; a non-empty map returns the
            // text built here, even if it ends up empty.
            if (event.tags != null && event.tags!!.size > 0) {
                if (event.tags?.get("watchParty") != null) {
                    val isParty = event.tags?.get("watchParty")!!
                    // The watch party prefix needs both a true watchParty tag and a team.
                    if (isParty && event.team != null) {
                        text = String.format("%s Watch Party ", event.team?.name)
                    }
                }
                // concatenate the tags, splitting by camel case
                event.tags?.keys?.forEach { tag ->
                    if (!tag.equals("watchParty", ignoreCase = true)) {
                        // Every other tag key is listed whatever its Boolean value, in the map's
                        // iteration order.
                        text += "+ " + splitCamelCase(tag) + " "
                    }
                }
                // Strips the leading separator left when no watch party prefix was written, e.g.
                // "+ Happy Hour " becomes "Happy Hour " before the trim.
                if (text.startsWith("+ ")) {
                    text = text.removePrefix("+ ")
                }
                return text.trim()
            }

            return event.description
        }

        /**
         * Split a name into words by uppercase characters
         *
         * @param camelCaseName the name to split
         * @return the name broken into words, separated by spaces
         */
        private fun splitCamelCase(camelCaseName: String): String {
            var propertyName = ""
            var cnt = 0
            if (0 < camelCaseName.length) {
                // These two keys come back fully uppercase instead of being split.
                if (camelCaseName.equals("mnf", ignoreCase = true) ||
                        camelCaseName.equals("tnf", ignoreCase = true)) {
                    return camelCaseName.toUpperCase()
                }
                for (letter in camelCaseName) {
                    var c = letter
                    // Each uppercase letter after the first starts a new word, so consecutive
                    // capitals split apart: "ABC" gives "A B C".
                    if (cnt > 0 && Character.isUpperCase(c)) {
                        propertyName += " "
                        propertyName += c
                    } else {
                        // The first letter is capitalized, so "happyHour" gives "Happy Hour".
                        if (cnt == 0) {
                            if (Character.isLowerCase(c)) {
                                c = Character.toUpperCase(c)
                            }
                            propertyName += c
                        } else {
                            propertyName += c
                        }
                    }
                    cnt++
                }
            }
            // propertyName is only empty for empty input, which is returned unchanged.
            if (propertyName == "") {
                return camelCaseName
            }
            return propertyName
        }
    }


}
