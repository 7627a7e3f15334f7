/*
 * View holder for one place search result. bind shows the place name and, when a place is given,
 * sets a row click that passes that place to the listener.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place

class PlaceSearchResultItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var nameText: TextView? = null

    interface PlaceSearchResultItemListener {
        fun onPlaceSearchResultClicked(place: Place)
    }

    init {
        nameText = itemView.findViewById(R.id.placeSearchResultText)
    }

    fun bind(place: Place?, listener: PlaceSearchResultItemListener) {
        if (nameText != null) {
            nameText?.text = place?.name
        }
        // A null place leaves in place whatever click listener the recycled row already had.
        if (place != null) {
            itemView.setOnClickListener(PlaceSearchResultClickListener(listener, place))
        }
    }
}
