/*
 * Binds one nearby-place card in a RecyclerView list: it looks up every child view once when
 * built, then fills them from a PlaceResult, a Place, an Offer, team slots and a like flag. The
 * listener saved by bind or setListener is read only when a view is clicked, so the offer button's
 * handlers always call whichever listener is current at that moment. bindOffer picks one of four
 * button states, and the setButton methods restyle the same TextView, resetting text, style,
 * background and icon each time. Getters hand out the views so other code can work on the card
 * directly.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.content.Context
import android.location.Location
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.PlaceResult
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.controls.CardScrollAdapter
import tv.dorsalia.rabbletv.view.controls.TeamIcon

/**
 * Every view field is nullable, so a layout that lacks one of these ids just skips that part of
 * the binding instead of failing.
 */
class NearbyPlaceItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bind(position, ...) or setListener; bindOffer's click handlers read it when a click
     * happens, not when the handler is created.
     */
    private var listener: PlaceResultClickListener? = null

    private val backgroundImage: SimpleDraweeView? = itemView.findViewById(R.id.placeItemBackground)
    private val nameText: TextView? = itemView.findViewById(R.id.placeItemName)
    private val imagePager: ViewPager? = itemView.findViewById(R.id.placeItemBackgroundPager)
    private val fanCountText: TextView? = itemView.findViewById(R.id.placeItemFanCount)
    private val distanceText: TextView? = itemView.findViewById(R.id.placeItemDistance)
    private val claimedIcon: ImageView? = itemView.findViewById(R.id.claimed)
    /**
     * Used for strings, text styles, drawables and dp-to-pixel conversion in the bind and
     * button-style methods.
     */
    private val context: Context = itemView.context
    private val offerButton: TextView? = itemView.findViewById(R.id.offerButtonText)
    private val offerLabel: TextView? = itemView.findViewById(R.id.offerText)
    private val likeIcon: ImageView? = itemView.findViewById(R.id.likeIcon)
    private val likedIcon: ImageView? = itemView.findViewById(R.id.likedIcon)
    private val teamIconZero: TeamIcon? = itemView.findViewById(R.id.teamIcon0)
    private val teamIconOne: TeamIcon? = itemView.findViewById(R.id.teamIcon1)
    private val teamIconTwo: TeamIcon? = itemView.findViewById(R.id.teamIcon2)
    private val teamIconThree: TeamIcon? = itemView.findViewById(R.id.teamIcon3)
    private val teamIconFour: TeamIcon? = itemView.findViewById(R.id.teamIcon4)
    private val teamIconFive: TeamIcon? = itemView.findViewById(R.id.teamIcon5)
    private val pagerIndicator: TabLayout? = itemView.findViewById(R.id.pagerIndicator)
    private val cardRoot: RelativeLayout? = itemView.findViewById(R.id.cardRoot)

    /**
     * bindOffer fires offerClicked for a claimed offer and claimOfferClicked for an unclaimed one.
     */
    interface PlaceResultClickListener {
        fun placeResultClicked(position: Int, item: NearbyPlaceItem, placeResult: PlaceResult)
        fun offerClicked(offer: Offer, place: Place)
        fun redeemOfferClicked(position: Int, offer: Offer, place: Place, matched: String)
        fun claimOfferClicked(position: Int, offer: Offer, place: Place, matched: String)
    }

    /**
     * Writes the count into the fan label, for example 12 becomes "12 Fans".
     */
    fun addFanCount(fans: Int) {
        fanCountText?.text = String.format("%d Fans", fans)
    }

    /**
     * A null team hides the slot instead, and an index outside 0 to 5 matches no branch and
     * changes nothing.
     */
    fun addTeam(team: Team?, ind: Int) {
        if (team == null) {
            hideTeam(ind)
            return
        }
        when (ind) {
            0 -> {
                teamIconZero?.visibility = View.VISIBLE
                teamIconZero?.setIconForTeam(team)
            }
            1 -> {
                teamIconOne?.visibility = View.VISIBLE
                teamIconOne?.setIconForTeam(team)
            }
            2 -> {
                teamIconTwo?.visibility = View.VISIBLE
                teamIconTwo?.setIconForTeam(team)
            }
            3 -> {
                teamIconThree?.visibility = View.VISIBLE
                teamIconThree?.setIconForTeam(team)
            }
            4 -> {
                teamIconFour?.visibility = View.VISIBLE
                teamIconFour?.setIconForTeam(team)
            }
            5 -> {
                teamIconFive?.visibility = View.VISIBLE
                teamIconFive?.setIconForTeam(team)
            }
        }
    }

    /**
     * The first place!! throws if the result has no place, before any view is touched. The
     * listener is stored first, so clicks wired up later in bindOffer reach it.
     */
    fun bind(position: Int, placeResult: PlaceResult, listener: PlaceResultClickListener) {
        this.listener = listener
        val place = placeResult.place!!
        bind(place)
        // This is null when place, claimedPlace or images is null, so it is compared with == true
        // below. It is true for any non-empty image list, even a single image.
        val hasMultiplePhotos =  placeResult.place?.claimedPlace?.images?.isNotEmpty()
        // The static background is shown only when the place has no image of its own. Otherwise
        // the pager's pages take its place.
        if (placeResult.place!!.hasImage()) {
            backgroundImage?.visibility = View.GONE
        } else {
            backgroundImage?.visibility = View.VISIBLE
        }
        // A new adapter is built on every bind and is given the position and this holder.
        imagePager?.adapter =  CardScrollAdapter(placeResult, itemView.context, listener, position, this)
        if (hasMultiplePhotos == true) {
            pagerIndicator?.visibility = View.VISIBLE
            // Builds one indicator tab per pager page and keeps the tabs in step when the adapter
            // changes.
            pagerIndicator?.setupWithViewPager(imagePager, true)
            if (pagerIndicator != null) {
                // Adds a 7dp right margin to every tab except the last, by breaking at the last
                // index. With 3 tabs, tabs 0 and 1 get the margin. The TabLayout's first child is
                // the container that holds the tab views.
                for (i in 0..pagerIndicator.tabCount - 1) {
                    if (i == pagerIndicator.tabCount - 1)
                        break
                    val tab = (pagerIndicator.getChildAt(0) as ViewGroup).getChildAt(i)
                    val p = tab.layoutParams as ViewGroup.MarginLayoutParams
                    p.setMargins(0, 0, UIUtils.dpToPx(context, 7), 0)
                    tab.requestLayout()
                }
            }
        } else {
            // INVISIBLE keeps the indicator's space in the layout. Detaching the pager clears tabs
            // left over from an earlier bind of this recycled holder.
            pagerIndicator?.visibility = View.INVISIBLE
            pagerIndicator?.setupWithViewPager(null)
        }
        // Rounds to two decimals, so a dist of 1.234 becomes "1.23 Miles Away".
        distanceText?.text = String.format("%.02f Miles Away", placeResult.dist)
    }

    /**
     * Sets only the name and the claimed badge. bind(position, ...) calls this before the rest of
     * its work.
     */
    fun bind(place: Place) {
        nameText?.text = place.name
        claimedIcon?.visibility = when {
            place.claimed -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * The checks run in a fixed order: redeemed wins over claimed, and a null isRedeemed or
     * isClaimed counts as false. A redeemed offer gets no click handler. A claimed one opens the
     * offer, and any other active offer starts a claim.
     */
    fun bindOffer(offer: Offer?, currentUserLocation: Location?, place: Place, matched: String) {
        Timber.d("bindOffer() - offer: %s", offer)
        if (offer != null && offer.active) {
            offerLabel?.visibility = View.VISIBLE
            offerButton?.visibility = View.VISIBLE
            offerLabel?.text = offer.text
            if (offer.isRedeemed != null)
                if (offer.isRedeemed!!) {
                    Timber.d("Offer is Redeemed")
                    setButtonRedeemedOffer()
                    offerButton?.setOnClickListener(null)
                    return
                }
            if (offer.isClaimed != null)
                if (offer.isClaimed!!) {
                    Timber.d("Offer is Claimed..")
                    setButtonClaimedOfferLocal()
                    offerButton?.setOnClickListener ( object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            listener?.offerClicked(offer, place)
                        }
                    })
                    return
                }
            Timber.d("Offer isn't claimed or redeemed")

            setButtonOfferUnclaimed()

            offerButton?.setOnClickListener ( object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition is read at click time, so it reflects the item's current
                    // place in the adapter, not its position when bound.
                    listener?.claimOfferClicked(adapterPosition, offer, place, matched)
                }
            })
        } else {
            // A null or inactive offer hides both views and drops the handler, so a recycled card
            // cannot fire a callback for a previous place's offer.
            offerLabel?.visibility = View.GONE
            offerButton?.visibility = View.GONE
            offerButton?.setOnClickListener(null)
        }
    }

    /**
     * Exactly one of the two icons is visible: the liked icon when show is true, the plain like
     * icon otherwise.
     */
    fun doesLikePlace(show: Boolean) {
        when(show) {
            true -> {
                likeIcon?.visibility = View.GONE
                likedIcon?.visibility = View.VISIBLE
            }
            else -> {
                likeIcon?.visibility = View.VISIBLE
                likedIcon?.visibility = View.GONE
            }
        }
    }

    /**
     * This and the getters below return the cached views unchanged; each may be null if the layout
     * lacks that id.
     */
    fun getCardRoot(): RelativeLayout? {
        return cardRoot
    }

    fun getClaimed(): ImageView? {
        return claimedIcon
    }

    fun getContext(): Context {
        return context
    }

    fun getLikeImage(): ImageView? {
        return likeIcon
    }

    fun getLikedImage(): ImageView? {
        return likedIcon
    }

    fun getListener(): PlaceResultClickListener? {
        return listener
    }

    fun getOfferButtonText(): TextView? {
        return offerButton
    }

    fun getOfferText(): TextView? {
        return offerLabel
    }

    fun getPagerIndicator(): TabLayout? {
        return pagerIndicator
    }

    fun getPlaceItemBackground(): SimpleDraweeView? {
        return backgroundImage
    }

    fun getPlaceItemDistance(): TextView? {
        return distanceText
    }

    fun getPlaceItemFanCount(): TextView? {
        return fanCountText
    }

    fun getPlaceItemImage(): ViewPager? {
        return imagePager
    }

    fun getPlaceItemName(): TextView? {
        return nameText
    }

    fun getTeamIcon0(): TeamIcon? {
        return teamIconZero
    }

    fun getTeamIcon1(): TeamIcon? {
        return teamIconOne
    }

    fun getTeamIcon2(): TeamIcon? {
        return teamIconTwo
    }

    fun getTeamIcon3(): TeamIcon? {
        return teamIconThree
    }

    fun getTeamIcon4(): TeamIcon? {
        return teamIconFour
    }

    fun getTeamIcon5(): TeamIcon? {
        return teamIconFive
    }

    /**
     * An index outside 0 to 5 is ignored.
     */
    fun hideTeam(ind: Int) {
        when (ind) {
            0 -> teamIconZero?.visibility = View.GONE
            1 -> teamIconOne?.visibility = View.GONE
            2 -> teamIconTwo?.visibility = View.GONE
            3 -> teamIconThree?.visibility = View.GONE
            4 -> teamIconFour?.visibility = View.GONE
            5 -> teamIconFive?.visibility = View.GONE
        }
    }

    /**
     * Uses the same style and background as the unclaimed state but removes its leading claim
     * icon, which a recycled button may still carry.
     */
    fun setButtonClaimedOfferLocal() {
        offerButton?.setText(context.getString(R.string.redeem_at_location))
        offerButton?.setTextAppearance(context, R.style.redeemOffer)
        offerButton?.background = ContextCompat.getDrawable(context, R.drawable.home_redeem_offer_button)
        offerButton?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Drops the button background, so the text shows without a button shape.
     */
    fun setButtonClaimedOfferRemote() {
        offerButton?.setText(context.getString(R.string.saved_in_my_offers_redeem_at_location))
        offerButton?.background = null
        offerButton?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        offerButton?.setTextAppearance(context, R.style.homeClaimedOfferRemote)
    }

    /**
     * Sets the claim icon on the left with 12dp between the icon and the text.
     */
    fun setButtonOfferUnclaimed() {
        offerButton?.setText(context.getString(R.string.claim_offer))
        offerButton?.setTextAppearance(context, R.style.redeemOffer)
        offerButton?.background = ContextCompat.getDrawable(context, R.drawable.home_redeem_offer_button)
        offerButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.claim_offer, 0, 0, 0)
        offerButton?.setCompoundDrawablePadding(UIUtils.dpToPx(context, 12))
    }

    /**
     * Same plain look as setButtonClaimedOfferRemote with different text. bindOffer also removes
     * the click handler in this state.
     */
    fun setButtonRedeemedOffer() {
        offerButton?.setText(context.getString(R.string.offer_redeemed))
        offerButton?.setTextAppearance(context, R.style.homeClaimedOfferRemote)
        offerButton?.background = null
        offerButton?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Passing null turns the offer button handlers into no-ops, since they call the listener
     * through ?.
     */
    fun setListener(listener: PlaceResultClickListener?) {
        this.listener = listener
    }
}
