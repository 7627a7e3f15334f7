/*
 * A view holder for one offer row. It binds the offer text, place name, unread marker, distance
 * and status, and it writes read flags to Firestore under the signed-in user's profile. The read
 * flag moves through three states: a missing flag is stored as false, a false flag shows the
 * unread background, and clicking a row whose flag is false stores true before the offer goes to
 * the listener. bind fetches the FirebaseAuth and Firestore instances on every call, and the click
 * listener it installs also depends on them.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import java.text.SimpleDateFormat

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer
import tv.dorsalia.rabbletv.view.main.MyOffersAdapter

class MyOfferItem(itemView: View): RecyclerView.ViewHolder(itemView) {

    /**
     * These are assigned at the start of bind. The click listener reads them, so bind must run
     * before any click is handled.
     */
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    val offerItemPlaceName: TextView? = itemView.findViewById<TextView>(R.id.offerItemPlaceName)
    val offerItemPlaceDistance: TextView? = itemView.findViewById<TextView>(R.id.offerItemPlaceDistance)
    val offerItemText: TextView? = itemView.findViewById<TextView>(R.id.offerItemText)
    val offerItemStatus: TextView? = itemView.findViewById<TextView>(R.id.offerItemStatus)
    val offer_new_adapter: ConstraintLayout? = itemView.findViewById<ConstraintLayout>(R.id.offer_adapter_new)

    @SuppressLint("SimpleDateFormat")
    fun bind(context: Context?, offer: Offer?, profileOffer: ProfileOffer?, userLocation: Location?, listener: MyOffersAdapter.MyOffersAdapterListener?)
    {

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        offerItemText?.text = offer?.text
        val name = profileOffer?.place?.name
        offerItemPlaceName?.text =name
        // An offer seen for the first time is stored as unread
        if (profileOffer?.read == null){
            // SetOptions.merge writes only the read field of the document at profiles/current
            // uid/offers/offer id and leaves the document's other fields as they are. The !!
            // operators throw unless a user is signed in and the offer id is non-null.
            val data = HashMap<String,Any>()
            data["read"] = false
            val reference = db.collection(tv.dorsalia.rabbletv.data.FBStore.COLLECTIONS.profiles.name)
                .document(auth.currentUser!!.uid)
                .collection("offers")
            reference.document(offer!!.id!!).set(data, SetOptions.merge())
        }

        // Only an explicit false shows the unread background. Null and true both clear it, which
        // also removes a background left over from the row's previous binding.
        if (profileOffer?.read == false) {
            offer_new_adapter?.setBackgroundResource(R.drawable.ic_read)
        } else {
            offer_new_adapter?.background = null
        }

        // The click is handled only when both offer and profileOffer are non-null. The read flag
        // is written as true only when it is still false, but the listener is notified whatever
        // the read state is.
        this.itemView.setOnClickListener{
            if(offer != null && profileOffer != null){
                if(profileOffer.read == false){
                    val data = HashMap<String,Any>()
                    data["read"] = true
                    val reference = db.collection(tv.dorsalia.rabbletv.data.FBStore.COLLECTIONS.profiles.name)
                        .document(auth.currentUser!!.uid)
                        .collection("offers")
                    reference.document(offer.id!!).set(data, SetOptions.merge())
                }
                listener?.onOfferClicked(offer, profileOffer)
            }
        }

        // A null location, or -1.0 in either coordinate, counts as no known user location, and the
        // distance is then hidden.
        if(userLocation != null &&
            userLocation.latitude != -1.0 &&
            userLocation.longitude != -1.0 )
        {
            val placeLat = profileOffer?.place?.coordinates?.geo?.latitude
            val placeLong = profileOffer?.place?.coordinates?.geo?.longitude
            if( placeLat != null && placeLong != null) {
                offerItemPlaceDistance?.visibility = View.VISIBLE
                // This Location exists only so that distanceTo can be called on it.
                val placeLocation = Location("")
                placeLocation.latitude = placeLat
                placeLocation.longitude = placeLong
                val distanceInMeters = userLocation.distanceTo(placeLocation)
                // Converts meters to miles with one decimal place; for example, 5000 m ×
                // 0.000621371192 ≈ 3.107, which shows as "3.1 MILES AWAY".
                offerItemPlaceDistance?.text =
                    String.format("%.01f MILES AWAY", distanceInMeters * 0.000621371192)
            }

        }
        else
        {
            offerItemPlaceDistance?.visibility = View.GONE
        }

        // A dated status appears only when the offer is claimed, redeemed and has a redemption
        // date. Every other case, including a null profileOffer, shows redeem_at_location. The !!
        // operators require claimed and redeemed to be non-null.
        if(profileOffer != null) {
            if (profileOffer.claimed!! ){
                if(profileOffer.redeemed!!) {
                    if(profileOffer.dateRedeemed != null){
                        // Uses the default locale and time zone. For example, month 3 and day 7
                        // format as "Redeemed on 03/07".
                        val dateFormat = SimpleDateFormat("MM/dd")
                        offerItemStatus?.text = String.format("Redeemed on %s", dateFormat.format(profileOffer.dateRedeemed))
                    } else {
                        offerItemStatus?.text = context?.getString(R.string.redeem_at_location)
                    }
                } else {
                    offerItemStatus?.text = context?.getString(R.string.redeem_at_location)

                }
            }
            else {
                offerItemStatus?.text = context?.getString(R.string.redeem_at_location)
            }
        }
        else {
            offerItemStatus?.text = context?.getString(R.string.redeem_at_location)
        }
    }


}
