/*
 * Supplies image pages for a ViewPager card. The image list is fixed at construction, and each
 * page is a SimpleDraweeView created on demand and removed when the pager drops it. Cards built
 * from a PlaceResult also make every page clickable, calling the result listener with the position
 * and item captured when the adapter was made.
 */
package tv.dorsalia.rabbletv.view.controls

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.facebook.drawee.view.SimpleDraweeView

import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.PlaceResult
import tv.dorsalia.rabbletv.viewmodel.NearbyPlaceItem

/**
 * One page per image of the claimed place, nulls skipped. A place with no such images gets one
 * page with its main image (Place.getImage), or none.
 */
class CardScrollAdapter(place: Place, private val context: Context) : PagerAdapter() {

    /**
     * Claimed images [null, "a"] give one page, "a". Claimed images [null] filter down to an empty
     * list, so takeIf sends the place to the main-image fallback.
     */
    private val images: List<String> = place.claimedPlace?.images?.filterNotNull()?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(place.getImage())

    /**
     * Set only for a card in a result list, where tapping an image opens the result.
     */
    private var onImageClicked: (() -> Unit)? = null

    /**
     * placeResult.place must be non-null, or !! throws before the primary constructor runs.
     */
    constructor(placeResult: PlaceResult, context: Context, listener: NearbyPlaceItem.PlaceResultClickListener,
                position: Int, item: NearbyPlaceItem) : this(placeResult.place!!, context) {
        // position and item are captured as they were at construction, so the click reports them
        // even if the card is later rebound elsewhere.
        onImageClicked = { listener.placeResultClicked(position, item, placeResult) }
    }

    override fun getCount(): Int = images.size

    /**
     * instantiateItem returns the view itself as the page key, so an identity check matches a page
     * to its view.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = SimpleDraweeView(context)
        image.setImageURI(images[position])
        // Only result cards get a click listener, so a plain place's images ignore taps.
        onImageClicked?.let { click -> image.setOnClickListener { click() } }
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the view that instantiateItem returned for this position.
        container.removeView(obj as View)
    }
}
