/*
 * Click handler that passes the place it was built with to the search result listener, whichever
 * view was clicked.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.view.View
import tv.dorsalia.rabbletv.model.firebase.Place

internal class PlaceSearchResultClickListener(private val listener: PlaceSearchResultItem.PlaceSearchResultItemListener, private val place: Place) : View.OnClickListener {

    override fun onClick(view: View?) {
        listener.onPlaceSearchResultClicked(place)
    }

}
