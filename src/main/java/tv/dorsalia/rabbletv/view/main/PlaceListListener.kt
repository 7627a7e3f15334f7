/*
 * Receives place clicks, icon clicks and bookmark requests, by id or by Place, and supplies the
 * current location mode.
 */
package tv.dorsalia.rabbletv.view.main

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation

interface PlaceListListener {
    fun placeClicked(placeId:String)
    fun onPlaceIconClicked()
    fun bookmarkPlace(placeId:String, position:Int?)
    val locationMode: DorsaliaLocation.LocationMode
    fun bookmarkPlace(place: Place, position:Int?)
}
