/*
 * Fills PlaceEventItem rows from a list of BindEventandSpecial items and routes row taps to a
 * PlaceDetailsListener. A row counts as an event when its event field is set and as a special
 * otherwise, and that decides which callback fires.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.BindEventandSpecial
import tv.dorsalia.rabbletv.viewmodel.PlaceEventItem

class EventsAdapter(var events: List<BindEventandSpecial>?, var listener: PlaceDetailsListener?): RecyclerView.Adapter<PlaceEventItem>() {

    /**
     * A null list shows as empty.
     */
    override fun getItemCount(): Int {
        if (events != null) {
            return events!!.size
        }
        return 0
    }

    override fun onBindViewHolder(holder: PlaceEventItem, position: Int) {
        val event = events?.get(position)

        if (event != null) {
            holder.bind(event)

            // The click handler is set again on every bind because a recycled holder still carries
            // the previous row's handler.
            if (event.event != null) {
                holder.itemView.setOnClickListener { listener?.onEventClicked(event.event!!) }
            } else {
                holder.itemView.setOnClickListener { listener?.onSpecialClicked(event) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceEventItem {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.item_place_event, parent, false)
        return PlaceEventItem(itemView)
    }
}
