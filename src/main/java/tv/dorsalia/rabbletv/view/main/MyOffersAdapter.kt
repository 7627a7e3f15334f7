/*
 * Shows profile offers from a Firestore query. Each ProfileOffer names a place, and its own
 * document id is also the id of an offer under that place's offers collection. That offer is
 * fetched on bind and handed, together with the ProfileOffer, to the holder. The itemView tag
 * records the profile offer a holder was last asked to show, so a late result for a recycled
 * holder is dropped. onDataChanged keeps hasData in step with the snapshot count and then notifies
 * the listener.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.location.Location
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.FirebaseFirestore
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer
import tv.dorsalia.rabbletv.viewmodel.MyOfferItem

/**
 * Binds [tv.dorsalia.rabbletv.model.firebase.Offer] items to their respective views in [RecyclerView].
 */
class MyOffersAdapter(private val listener: MyOffersAdapterListener? = null,
                      private val context: Context?,
                      private val userLocation: Location?,
                      options: FirestoreRecyclerOptions<ProfileOffer>
) : FirestoreRecyclerAdapter<ProfileOffer, MyOfferItem>(
        options) {

    /**
     * Stays false until the first onDataChanged call. After that it is true only while the query
     * holds at least one document.
     */
    var hasData: Boolean = false


    override fun onBindViewHolder(holder: MyOfferItem, position: Int, model: ProfileOffer) {
        val profileOfferId = snapshots.getSnapshot(holder.adapterPosition).id
        val place = model.place
        // Rows with no place, an empty place id or an empty snapshot id are skipped. No read is
        // started and the holder is left as it was.
        if (place != null && !TextUtils.isEmpty(place.id) && !TextUtils.isEmpty(profileOfferId)) {
            // The tag is set before the read starts, so the callback can tell whether the holder
            // was rebound to another profile offer in the meantime.
            holder.itemView.tag = profileOfferId
            FirebaseFirestore.getInstance().collection("places").document(place.id!!)
                    .collection("offers").document(profileOfferId).get()
                    .addOnCompleteListener{ task ->
                        val dataSnapshot = if (task.isSuccessful) task.result else null
                        // The holder is bound only when the offer document exists and the holder
                        // still shows this profile offer; otherwise the row keeps its state.
                        if (dataSnapshot != null && dataSnapshot.exists() && holder.itemView.tag == profileOfferId) {
                            val offer = dataSnapshot.toObject(Offer::class.java)
                            holder.bind(context, offer, model, userLocation, listener)
                        }
                    }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyOfferItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_my_offer, parent, false)
        return MyOfferItem(view)
    }

    override fun onDataChanged() {
        super.onDataChanged()
        // hasData is updated before the listener is told, so onOffersChanged can read it. For
        // example, 0 snapshots gives false.
        hasData = snapshots.size() > 0
        listener?.onOffersChanged()
    }

    interface MyOffersAdapterListener {
        fun onRedeemClicked(offer: Offer?)
        fun onOfferClicked(offer: Offer, profileOffer: ProfileOffer)
        fun onOffersChanged()
    }
}
