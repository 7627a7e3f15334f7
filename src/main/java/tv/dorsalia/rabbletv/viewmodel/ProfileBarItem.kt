/*
 * Fills one place row in a list. It shows a thumbnail, today's gameday special, city and state,
 * the name and a bookmark icon. The offer holder is hidden at the start of every bind. An
 * asynchronous Firestore query for one active offer may show it later. bind and that query's
 * callback share currentOffer and boundPlaceId, and the id check keeps a reused holder from
 * showing an offer that belongs to a place it no longer displays.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.Locale
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place

class ProfileBarItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by the offer callback on each successful, non-empty query result. A later result
     * replaces it.
     */
    private var currentOffer: Offer? = null
    /**
     * Rewritten by every bind, so a callback from an earlier bind of this holder finds a different
     * id and leaves the holder hidden.
     */
    private var boundPlaceId: String? = null

    val thumb: SimpleDraweeView = itemView.findViewById(R.id.placeItemThumb)
    val offer: ImageView = itemView.findViewById(R.id.placeItemOfferFlag)
    val name: TextView = itemView.findViewById(R.id.placeItemName)
    val distance: TextView = itemView.findViewById(R.id.placeItemDistance)
    val gameSpecial: TextView = itemView.findViewById(R.id.Gameday_Special)
    val bookmark: ImageView = itemView.findViewById(R.id.placeItemBookmarked)
    val Place_Offer_holder: RelativeLayout = itemView.findViewById(R.id.Place_Offer_holder)
    val div: View = itemView.findViewById(R.id.placeItemDiv)


    /**
     * Shows the place's thumbnail, today's gameday special, location and name,
     * and reveals the offer holder when the place has an active offer with text.
     * */
    fun bind(place: Place) {

        Timber.d("setting thumb... for place: %s (%s)", place.name, place.id)
        // Thumbnail priority is the claimed place's own thumbnail first, then a Places photo built
        // from photoReference, then the bundled default drawable.
        if (place.claimedPlace?.thumbnail != null) {
            Timber.d("setting thumb to thumb")
            thumb.setImageURI(place.claimedPlace?.thumbnail)
        } else {
            if (place.photoReference == null) {
                Timber.d("setting thumb to default")
                thumb.setActualImageResource(R.drawable.default_place_background)
            } else {
                // Passed as maxwidth, so the photo service returns an image at most 200 pixels
                // wide.
                val width = 200
                Timber.d("setting thumb to photoReference")
                val thumbURI = String.format("https://maps.googleapis.com/maps/api/place/photo?maxwidth=%d&photoreference=%s&key=%s", width, place.photoReference, "YOUR_GOOGLE_MAPS_API_KEY")
                thumb.setImageURI(thumbURI)
            }
        }
        val today = Calendar.getInstance()
        // Gives the full weekday name in the device locale, for example "Monday". Lowercased to
        // "monday", it is the key looked up in the specials map, so keys must be stored in that
        // locale's lowercase form.
        val day = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        val lowerDay = day.toLowerCase()

        if (place.claimedPlace?.specials?.get(lowerDay) != null){
             gameSpecial.text = "Gameday Special " + place.claimedPlace?.specials?.get(lowerDay)
        }else{
            // Cleared explicitly so a reused row doesn't keep the special from the place it showed
            // before.
            gameSpecial.text = ""
        }

        // Produces text such as "Austin, TX" from the place's city and state.
        distance.text = String.format("%s, %s", place.city, place.state)

        name.text = place.name
        //TODO: check if place is bookmarked and display image
        bookmark.setImageResource(R.drawable.ic_bookmarked)

        // This query is asynchronous, so the listener runs after bind has returned, and shows the
        // holder only if this place is still the one bound. The `!!` throws if place.id is null.
        Place_Offer_holder.visibility = View.GONE
        boundPlaceId = place.id
        FirebaseFirestore.getInstance().collection("places").document(place.id!!).collection("offers")
                .whereEqualTo("active", true)
                .limit(1)
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null && !task.result.isEmpty) {
                        currentOffer = task.result.documents[0].toObject(Offer::class.java)
                        // An active offer with null text leaves the holder hidden. Only an offer
                        // with text for the still-bound place reveals it.
                        if (currentOffer?.text != null && boundPlaceId == place.id) {

                            Place_Offer_holder.visibility = View.VISIBLE

                        }
                    }
                }
    }


}
