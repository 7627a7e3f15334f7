/*
 * Row holder for a place's event dialog, with two binding modes. `bind(special, placeName, dow)`
 * shows a calendar icon and labels a special relative to today. `bind(event)` shows a team icon
 * for watch parties, an audio badge, a relative start time from `formatEventTime`, a subtitle from
 * `buildEventSubtitle` and an optional description. `buildEventSubtitle` turns the event's tag
 * keys into readable words through `formatTagName`. The two date formatters belong to each holder
 * and use the default locale and time zone.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class PlaceEventDialogItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * No locale is passed to either formatter, hence the lint suppression; `sdfTime` yields a
     * 12-hour time with AM/PM, and `sdfDateTime` adds the full weekday name and month/day.
     */
    @SuppressLint("SimpleDateFormat")
    val sdfTime = SimpleDateFormat("h:mm a")
    @SuppressLint("SimpleDateFormat")
    val sdfDateTime = SimpleDateFormat("EEEE MM/dd @ h:mm a")

    val calendarIcon: ImageView? = itemView.findViewById(R.id.eventCalendarIcon)
    val teamIcon: TeamIcon? = itemView.findViewById(R.id.eventTeamIcon)
    val text1: TextView? = itemView.findViewById(R.id.eventText1)
    val text2: TextView? = itemView.findViewById(R.id.eventText2)
    val text3: TextView? = itemView.findViewById(R.id.eventText3)
    val text4: TextView? = itemView.findViewById(R.id.eventText4)
    val eventAudioContainer: LinearLayout? = itemView.findViewById(R.id.Eventaudio)

    /**
     * `dow` is an offset in days from today, not a weekday index. If today is Friday, 0 gives
     * "Today's Special", 1 gives the tomorrow label and 2 gives "Sunday's Special". Only day names
     * are compared, so an offset of 7 also reads as today.
     */
    fun bind(special: String, placeName: String, dow: Int) {
        this.calendarIcon?.visibility = View.VISIBLE
        this.teamIcon?.visibility = View.GONE

        this.text1?.text = special
        this.text4?.text = placeName
        this.text3?.visibility = View.GONE


        val cal = Calendar.getInstance()
        val calDow = Calendar.getInstance()
        val calTom = Calendar.getInstance()

        // Adding to `DAY_OF_WEEK` moves the date forward by that many days.
        calDow.add(Calendar.DAY_OF_WEEK, dow)
        calTom.add(Calendar.DAY_OF_WEEK, 1)

        val today = cal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault())
        val specialDay = calDow.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault())
        val tomorrow = calTom.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault())

        var title = specialDay + "'s Special"
        if (today == specialDay) {
            title = "Today's Special"
        } else if (specialDay == tomorrow) {
            title = "Tommorow's Special"
        }

        this.text2?.text = title
    }

    companion object {
        /**
         * "mnf" or "tnf" in any case becomes upper case. Other tags are split at capitals with the
         * first letter raised, so "happyHour" becomes "Happy Hour". An empty tag returns itself.
         */
        private fun formatTagName(tag: String): String {
            var name = ""
            if (tag.length > 0) {
                // these tags are shown as upper-case acronyms
                if (tag.equals("mnf", true) || tag.equals("tnf", true)) {
                    name = tag.toUpperCase()
                } else {
                    // split camel case into words and capitalize the first letter
                    for (index in 0 until tag.length) {
                        val c = tag[index]
                        val d: String?
                        if (index > 0 && c.isUpperCase()) {
                            d = " " + c.toString()
                        } else if (index == 0 && c.isLowerCase()) {
                            d = c.toUpperCase().toString()
                        } else d = c.toString()
                        name += d
                    }
                }
            }

            if (name == "") {
                name = tag
            }

            return name
        }

        /**
         * Null or empty tags fall back to the event description, which may itself be null. Every
         * key except `watchParty` is appended as "+ Name " whatever its value. For example, with
         * `watchParty` true, team "Bears" and a `happyHour` key, the result is "Bears Watch Party
         * + Happy Hour".
         */
        private fun buildEventSubtitle(event: Event): String? {
            var result: String? = ""
            val tags = event.tags

            if (tags != null && tags.size > 0) {
                if (tags["watchParty"] == true && event.team != null) {
                    result = String.format("%s Watch Party ", event.team?.name)
                }

                for (k in tags.keys) {
                    if (!k.equals("watchParty", true)) {
                        result += "+ " + formatTagName(k) + " "
                    }
                }

                // Without a watch-party prefix, the list would start with "+ ", so that prefix is
                // stripped; `happyHour` alone gives "Happy Hour". Tag order follows the map's
                // iteration order.
                if (result!!.startsWith("+ ")) {
                    result = result.removePrefix("+ ")
                }
            } else {
                return event.description
            }

            return result.trim()
        }
    }

    /**
     * Year and day-of-year are compared with now and now plus one day, so a start on the first day
     * of a new year still counts as tomorrow. A null date gives an empty string.
     */
    private fun formatEventTime(eventStartTime: Date?): String {
        var eventStartTxt: String = ""

        if (eventStartTime != null) {
            val eventStartCal = Calendar.getInstance()
            eventStartCal.time = eventStartTime
            val cal = Calendar.getInstance()
            val tom = Calendar.getInstance()
            tom.add(Calendar.DAY_OF_YEAR, 1)
            if (eventStartCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && eventStartCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                eventStartTxt = "Today @ " + this.sdfTime.format(eventStartTime)
            } else if (eventStartCal.get(Calendar.YEAR) == tom.get(Calendar.YEAR) && eventStartCal.get(Calendar.DAY_OF_YEAR) == tom.get(Calendar.DAY_OF_YEAR)) {
                eventStartTxt = "Tomorrow @ " + this.sdfTime.format(eventStartTime)
            } else {
                eventStartTxt = this.sdfDateTime.format(eventStartTime)
            }
        }

        return eventStartTxt
    }

    fun bind(event: Event) {
        // `toString` on a null place name yields the text "null".
        this.text4!!.text = event.place?.name.toString()

        // Team presence decides the icon: the calendar icon for plain events, the team icon for
        // watch parties.
        this.calendarIcon?.visibility = if (event.team == null) View.VISIBLE else View.GONE

        val isWatchParty = event.team != null
        this.teamIcon?.visibility = if(isWatchParty) View.VISIBLE else View.GONE

        if (isWatchParty) {
            this.teamIcon?.setIconForTeam(event.team)
        }

        // A null audio flag counts as no audio.
        val hasAudio = if (event.audio == null) false else event.audio!!
        this.eventAudioContainer?.visibility = if (hasAudio) View.VISIBLE else View.GONE
        this.eventAudioContainer?.visibility = if(hasAudio) View.VISIBLE else View.GONE

        val eventStartTxt = formatEventTime(event.eventStartDate)

        val subtitle = buildEventSubtitle(event)

        Timber.d("text1: %s", eventStartTxt)
        Timber.d("text2: %s", subtitle)
        this.text1?.text = formatEventTime(event.eventStartDate)

        this.text2?.text = buildEventSubtitle(event)


        // The description line is shown only when a description exists, and hidden otherwise.
        if(event.description != null) {
            this.text3?.text = event.description
            this.text3?.visibility = View.VISIBLE
        } else {
            this.text3?.visibility = View.GONE
        }
    }

}
