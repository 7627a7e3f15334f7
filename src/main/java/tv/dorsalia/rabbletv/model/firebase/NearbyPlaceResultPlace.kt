/*
 * Holds a thumbnail string, a photo reference and a name. Firestore ignores any extra fields.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class NearbyPlaceResultPlace {
    var thumb: String? = null
    var photoRef: String? = null
    var name: String? = null
}
