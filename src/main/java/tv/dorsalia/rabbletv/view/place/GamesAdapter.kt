/*
 * Feeds a nullable, mutable list of events into GameScheduleItem rows and sends a tapped row's
 * event to an optional listener. A null list gives zero rows.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.viewmodel.GameScheduleItem

class GamesAdapter(var events: MutableList<Event>?, var listener: PlaceDetailsListener?) : RecyclerView.Adapter<GameScheduleItem>() {
    override fun getItemCount(): Int {
        return events?.size ?: 0
    }

    override fun onBindViewHolder(holder: GameScheduleItem, position: Int) {
        // A null list makes event null, so the holder is neither bound nor given a click handler.
        val event = events?.get(position)
        event?.let { notnullEvent ->
            holder.bind(notnullEvent)
            // The handler captures this position's event and reads listener at tap time, so a
            // reassigned listener also applies to rows already shown.
            holder.itemView.setOnClickListener {
                listener?.onEventClicked(notnullEvent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameScheduleItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies layout params.
        val convertView = inflater.inflate(R.layout.item_game_schedule, parent, false)
        return GameScheduleItem(convertView)
    }
}
