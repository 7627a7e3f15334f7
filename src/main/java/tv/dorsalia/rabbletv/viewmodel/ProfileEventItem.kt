/*
 * Fills one row of a profile's event list. The row shows a team icon or a calendar icon, a line
 * describing the event and its place, and a line with a relative start time. describeEvent builds
 * the description from the event's tag map and uses formatTag to turn each key into words.
 * formatDate chooses between "Today", "Tomorrow" and a weekday-and-date form. bind first gets the
 * auth and Firestore instances that the rest of bind uses. If the event has no read field, bind
 * writes one back to the signed-in user's events document, then chooses the row background from
 * event.read.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.ProfileEvent
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class ProfileEventItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    /**
     * Both formatters use the default locale and time zone. "h:mm a" gives times such as "7:30
     * PM".
     */
    @SuppressLint("SimpleDateFormat")
    val sdfTime = SimpleDateFormat("h:mm a")
    @SuppressLint("SimpleDateFormat")
    val sdfDateTime = SimpleDateFormat("EEEE MM/dd @ h:mm a")

    val calendarIcon: ImageView = itemView.findViewById(R.id.eventCalendarIcon)
    val teamIcon: TeamIcon = itemView.findViewById(R.id.eventTeamIcon)
    val text1: TextView = itemView.findViewById(R.id.eventText1)
    val text2: TextView = itemView.findViewById(R.id.eventText2)
    val eventLayout: RelativeLayout = itemView.findViewById(R.id.EventLayout)


    /**
     * Turns a camelCase tag key into words: the first letter is capitalised and a space goes
     * before each later capital, so "happyHour" becomes "Happy Hour". "mnf" and "tnf", in any
     * case, become "MNF" and "TNF". An empty tag gives an empty string.
     */
    private fun formatTag(tag: String): String {
        var ret = ""

        if (tag.length > 0) {
            if (tag.equals("mnf", true) || tag.equals("tnf", true)) {
                return tag.toUpperCase()
            }

            var index = 0
            for (c in tag) {
                if (index > 0) {
                    ret += if (c.isUpperCase()) " " + c else c
                } else {
                    var aChar = c

                    if (index == 0 && aChar.isLowerCase()) {
                        aChar = Character.toUpperCase(aChar)
                    }

                    ret += aChar
                }
                index += 1
            }
        }

        if (ret.equals("", ignoreCase = false)) {
            ret = tag
        }

        return ret
    }

    /**
     * A null date gives an empty string. Days are compared by both YEAR and DAY_OF_YEAR, so
     * "tomorrow" is still found across the year boundary.
     */
    private fun formatDate(date: Date?): String {
        if (date != null) {
            var ret = ""

            val eventDate = Calendar.getInstance()
            eventDate.time = date
            val today = Calendar.getInstance()
            val tomorrow = Calendar.getInstance()
            tomorrow.add(Calendar.DAY_OF_YEAR, 1)

            // check if same day
            if (eventDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && eventDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                ret = "Today @ " + sdfTime.format(date)
            } else {
                if (eventDate.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && eventDate.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
                    ret = "Tomorrow @ " + sdfTime.format(date)
                } else {
                    ret = sdfDateTime.format(date)
                }
            }

            return ret
        } else {
            return ""
        }

    }

    /**
     * Example: tags {watchParty: true, happyHour: true} with team "Bears" give "Bears Watch Party
     * + Happy Hour". Tags {trivia: true} give "+ Trivia ", which becomes "Trivia" after the strip
     * and trim. Every key except watchParty is listed, whatever its value, in the map's key order.
     */
    private fun describeEvent(event: ProfileEvent): String? {
        var ret = ""

        if (event.tags != null && event.tags!!.size > 0) {
            if (event.tags!!["watchParty"] != null && event.tags!!["watchParty"]!!) {
                // This is a watch party

                if (event.team != null) {
                    // This is a team watch party
                    ret = String.format("%s Watch Party ", event.team?.name)
                }

            }

            if (event.tags != null) {
                for (key in event.tags!!.keys) {

                    // Watch party was handled above
                    if (!key.equals("watchParty", ignoreCase = true)) {

                        ret += "+ " + formatTag(key) + " "
                    }
                }
            }

            // Strip the leading '+'
            if (ret.startsWith("+ ")) {
                ret = ret.removePrefix("+ ")
            }
            ret = ret.trim()
            return ret
        } else {
            // A null or empty tag map falls back to the event's own description, which can itself
            // be null.
            return event.description
        }
    }

    @SuppressLint("ResourceAsColor")
    fun bind(event: ProfileEvent) {
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        // Set the events icons and texts
        //TODO: Change the icon to get more than the calendar icon.
        calendarIcon.visibility = if (event.team != null) View.GONE else View.VISIBLE
        if (event.team != null) {
            teamIcon.visibility = View.VISIBLE
            teamIcon.setIconForTeam(event.team)
        } else {
            teamIcon.visibility = View.GONE
        }

        var text1String = formatDate(event.eventStartDate)
        var text2String = describeEvent(event)

        Timber.d("text1: %s", text1String)
        Timber.d("text2: %s", text2String)

        text1.text = describeEvent(event) + " at " + event.place?.name
        text2.text = formatDate(event.eventStartDate)

        // Only events with no read field are written. The value written is false, and merge keeps
        // the document's other fields. The write needs a signed-in user and a non-null event id,
        // because both `!!` throw otherwise.
        if (event.read == null) {
            val updatedAttrs = HashMap<String, Any?>()
            updatedAttrs["read"] = event.read ?: false
            db.collection(FBStore.COLLECTIONS.profiles.name).document(auth.currentUser!!.uid).collection("events").document(event.id!!).set(updatedAttrs, SetOptions.merge())
        }
        // The write above doesn't change this in-memory event. An event whose read was null
        // therefore gets ic_unread on this bind, false maps to ic_read, and true maps to
        // ic_unread.
        val bkgrnd = if (event.read == false) R.drawable.ic_read else R.drawable.ic_unread
        eventLayout.setBackgroundResource(bkgrnd)
    }
}
