/*
 * Holds an event row's relative-time, date, bullet, time, text and show-more views and their two
 * containers, looked up once when the holder is built.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Event

class EventItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each lookup is typed nullable, so a layout lacking one of these ids leaves that field null.
     */
    private val relativeTime: TextView? = itemView.findViewById(R.id.eventRelativeTime)
    private val leftContainer: LinearLayout? = itemView.findViewById(R.id.eventLeftContainer)
    private val date: TextView? = itemView.findViewById(R.id.eventDate)
    private val bullet: TextView? = itemView.findViewById(R.id.eventBullet)
    private val time: TextView? = itemView.findViewById(R.id.eventTime)
    private val text: TextView? = itemView.findViewById(R.id.eventText)
    private val showMore: TextView? = itemView.findViewById(R.id.eventShowMore)
    private val timeContainer: LinearLayout? = itemView.findViewById(R.id.eventTimeContainer)

    fun bind(event: Event) {
    }
}
