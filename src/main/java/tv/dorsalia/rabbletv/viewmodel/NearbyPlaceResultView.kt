/*
 * Binds one nearby-place search result into a list row. The constructor looks up the row's child
 * views once, and `bind` then fills in the thumbnail, name, special text, distance or location
 * line and offer badge from a `NearbyPlaceResult`. When a team with colors is given, `bind` also
 * tints the divider. `bookmarked` only swaps the bookmark icon, so callers set bookmark state
 * separately from `bind`. Most views are dereferenced with `!!`, so the layout must contain those
 * ids; only the offer holder is allowed to be absent.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import java.util.Calendar
import java.util.Locale
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.NearbyPlaceResult
import tv.dorsalia.rabbletv.model.firebase.Team

class NearbyPlaceResultView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val thumb: SimpleDraweeView?
    val offer: ImageView?
    val name: TextView?
    val distance: TextView?
    val gameSpecial: TextView?
    val gameOnTv: ImageView?
    val official: ImageView?
    val place_Offer_holder: RelativeLayout?
    var hasTeam = false
    val bookmark: ImageView?
    val div: View?

    init {
        // The lookups run once per holder, so `bind` can be called again for each recycled row
        // without searching the view tree.
        this.thumb = this.itemView.findViewById(R.id.placeItemThumb)
        this.offer = this.itemView.findViewById(R.id.placeItemOfferFlag)
        this.name = this.itemView.findViewById(R.id.placeItemName)
        this.distance = this.itemView.findViewById(R.id.placeItemDistance)
        this.gameSpecial = this.itemView.findViewById(R.id.Gameday_Special)

        this.gameOnTv = this.itemView.findViewById(R.id.placeItemGameOnFlag)
        this.official = this.itemView.findViewById(R.id.placeItemWatchPartyFlag)
        this.place_Offer_holder = itemView.findViewById(R.id.Place_Offer_holder)
        this.bookmark = this.itemView.findViewById(R.id.placeItemBookmarked)
        this.div = this.itemView.findViewById(R.id.placeItemDiv)
    }

    fun bind(nearbyPlaceResult: NearbyPlaceResult, team: Team?, location: Location?, showDistance: Boolean?, specialDOW: Int?) {
        val colors = team?.colors

        if (team != null && colors != null) {
            if (colors.size > 0) {
                // Colors are stored without the leading "#", so one is prepended; for example
                // "C83803" becomes "#C83803". `parseColor` throws `IllegalArgumentException` on a
                // malformed value.
                val teamDivColor = Color.parseColor("#" + colors[0])
                this.div!!.background = ColorDrawable(teamDivColor)
            }
        }
        Timber.d("setting thumb... for place: %s (%s)", nearbyPlaceResult.place?.name, nearbyPlaceResult.place?.id)
        // Thumbnail priority is the claimed place's own thumbnail, then a Places photo built from
        // `photoReference`, then the bundled default background.
        if (nearbyPlaceResult.place?.claimedPlace?.thumbnail != null)
        {
            Timber.d("setting thumb to thumb")
            this.thumb!!.setImageURI(nearbyPlaceResult.place?.claimedPlace?.thumbnail)
        }
        else
        {
            if (nearbyPlaceResult.place?.photoReference == null) {
                Timber.d("setting thumb to default")
                this.thumb!!.setActualImageResource(R.drawable.default_place_background)
            }
            else
            {
                Timber.d("setting thumb to photoReference")
                // Requests the Places photo endpoint with a maximum width of 200 pixels.
                val uri = String.format("https://maps.googleapis.com/maps/api/place/photo?maxwidth=%d&photoreference=%s&key=%s", 200, nearbyPlaceResult.place?.photoReference, "YOUR_GOOGLE_PLACES_API_KEY")
                this.thumb!!.setImageURI(uri)
            }
        }

        this.name!!.text = nearbyPlaceResult.place?.name


        if (team != null) {
            // With a team, `specialDOW` indexes weekdays from 0 (Sunday) to 6 (Saturday); null or
            // -1 means no special day, and the text is cleared.
            if (specialDOW == null || specialDOW == -1) {
                this.gameSpecial!!.text = ""
            } else {
                var specialDate: String? = null;
                when (specialDOW) {
                    0 -> specialDate = "sunday"
                    1 -> specialDate = "monday"
                    2 -> specialDate = "tuesday"
                    3 -> specialDate = "wednesday"
                    4 -> specialDate = "thursday"
                    5 -> specialDate = "friday"
                    6 -> specialDate = "saturday"
                }
                // Specials are looked up by lowercase English day name, such as "friday".
                val specialTxt = nearbyPlaceResult.place?.claimedPlace?.specials?.get(specialDate)
                if (specialTxt == null) {
                    this.gameSpecial!!.text = ""
                } else {
                    this.gameSpecial!!.text =  "Gameday Special " + specialTxt
                }
            }
        } else {
            // Without a team, the key is today's weekday name in the device locale, lowercased. It
            // finds a special only when the map's keys use that locale's day names.
            val cal = Calendar.getInstance()
            val specialDate = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
            val specialTxt = nearbyPlaceResult.place?.claimedPlace?.specials?.get(specialDate)
            if (specialTxt == null) {
                this.gameSpecial!!.text = ""
            } else {
                this.gameSpecial!!.text =  "What's up today:\n" + specialTxt
            }
        }

        // Distance is shown only when `showDistance` is true and `dist` is present; for example,
        // 2.345 gives "2.3 miles away".
        if(showDistance!=null && showDistance && nearbyPlaceResult.dist != null) {
            this.distance!!.text = String.format("%.01f miles away", nearbyPlaceResult.dist)
        } else {
            //fall back to vanity at minimum (city and state)

            this.distance!!.text = String.format("%s, %s", nearbyPlaceResult.place?.city, nearbyPlaceResult.place?.state)
        }



        // The offer holder is null-checked because the layout may omit it; a null `offer` counts
        // as no offer.
        if (this.place_Offer_holder != null) {
            val hasOffer = nearbyPlaceResult.offer
            this.place_Offer_holder.visibility = if (hasOffer != null && hasOffer) View.VISIBLE else View.GONE
        }
    }

    /**
     * Switches between the filled and outline bookmark icons, independently of `bind`.
     */
    fun bookmarked(isBookMarked: Boolean) {
        this.bookmark!!.setImageResource(
                if (isBookMarked) R.drawable.ic_bookmarked else R.drawable.ic_bookmark)
    }
}
