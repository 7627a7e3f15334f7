/*
 * Result row for a nearby place: the place, a distance and three optional flags.
 * IgnoreExtraProperties lets Firestore skip fields that have no match.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class NearbyPlaceResult {
    var place: Place? = null
    var dist: Float? = null
    var offer: Boolean? = null
    var official: Boolean? = null
    var showGames: Boolean? = null
}
