/*
 * Shows the place results of a Firestore query in a RecyclerView, holding the rows in a list that
 * a snapshot listener replaces and that addDocs extends. startListening registers the listener
 * once, and each non-empty snapshot rebuilds the list and records its last parsed document in
 * lastDoc. addDocs appends a further page and moves lastDoc forward. Binding hands drawing to the
 * view holder, and for signed-in, non-anonymous users it also reads each row's bookmark state.
 * stopListening removes the registration and clears the rows and lastDoc, so startListening must
 * run again before rows return.
 */
package tv.dorsalia.rabbletv.view.main

import android.location.Location
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.NearbyPlaceResult
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.viewmodel.NearbyPlaceResultView

/**
 * If placesQuery is null, startListening registers nothing and the feed stays empty. team,
 * location, showDistance and specialDow are passed unchanged to every holder's bind.
 */
class PlaceFeedAdapter(private val placesQuery: Query?,
                       private var analytics: FirebaseAnalytics,
                       val listener: HomeFeedAdapterListener,
                       val team: Team?,
                       val location: Location?,
                       val showDistance: Boolean,
                       var specialDow: Int?) : RecyclerView.Adapter<NearbyPlaceResultView>() {

    /**
     * Null until the first non-empty snapshot arrives, and null again after stopListening;
     * getItemCount reports 0 in both cases.
     */
    private var places: MutableList<NearbyPlaceResult>? = null
    private var listenerRegistration: ListenerRegistration? = null

    private var firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var auth: FirebaseAuth
    /**
     * Set to the final document parsed from each snapshot and to the snapshot given to addDocs;
     * stopListening resets it to null.
     */
    var lastDoc: DocumentSnapshot? = null

    interface HomeFeedAdapterListener {
        fun onNearbyPlaceClicked(holder: NearbyPlaceResultView, position: Int, placeId: String)
        fun onNearbyPlaceBookmarkClicked(placeId: String, position: Int)
    }

    init {
        auth = FirebaseAuth.getInstance()
    }

    /**
     * New rows go at the end, and only their range is reported. For example, 10 existing rows plus
     * 5 new ones give startIndex 10 and an inserted range of 10 to 14. A null or empty list leaves
     * both the rows and lastDoc unchanged.
     */
    fun addDocs(moreResults: List<NearbyPlaceResult>?, lastDocumentSnapshot: DocumentSnapshot) {
        moreResults?.let {
            if (moreResults.size > 0) {
                val startIndex = places?.let { places?.size } ?: 0
                places?.addAll(moreResults)
                lastDoc = lastDocumentSnapshot
                notifyItemRangeInserted(startIndex, moreResults.size)
            }
        }
    }

    override fun getItemCount(): Int {
        return places?.let { places!!.size } ?: 0
    }

    /**
     * Every row whose place id equals placeId is rebound, so duplicates each refresh. Rebinding
     * runs onBindViewHolder again, which re-reads the bookmark document.
     */
    fun notifyBookmarked(placeId: String) {
        places?.let {
            for (i in it.indices) {
                if (places?.get(i) != null) {
                    if (places?.get(i)?.place?.id != null) {
                        if (places!![i].place!!.id.equals(placeId)) {
                            notifyItemChanged(i)
                        }
                    }
                }
            }
        }
    }


    override fun onBindViewHolder(holder: NearbyPlaceResultView, position: Int) {
        val item = places!![position]

        // Anonymous users get a bookmark handler that always reaches the listener, with no
        // Firestore read. When there is no current user, no bookmark handler is set here.
        if (auth.currentUser != null && auth.currentUser!!.isAnonymous) {
            holder.bookmark?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (item.place != null && item.place!!.id != null) {
                        Timber.d("nearby place clicked: anon")
                        listener.onNearbyPlaceBookmarkClicked(item.place?.id!!, position)
                    }
                }
            })
        } else if (auth.currentUser != null && !auth.currentUser!!.isAnonymous) {
            // A bookmark is a document at profiles/{uid}/places/{placeId}. A failed read counts as
            // not bookmarked, and a read that ends after the holder moved to another row is dropped.
            firestore.collection("profiles").document(auth.currentUser!!.uid)
                    .collection("places").document(item.place!!.id!!).get().addOnCompleteListener { task ->
                        if (holder.adapterPosition != position) return@addOnCompleteListener
                        var isBookmarked = false
                        if (task.isSuccessful && task.result != null && task.result.exists()) {
                            isBookmarked = true
                        }
                        holder.bookmarked(isBookmarked)
                        // Only a row that is not bookmarked gets a bookmark handler; a bookmarked
                        // row has its handler cleared, so tapping it does nothing.
                        holder.bookmark?.setOnClickListener(if (isBookmarked) null else object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                Timber.d("nearby place clicked")
                                listener.onNearbyPlaceBookmarkClicked(item.place?.id!!, position)
                            }
                        })
                    }
        }

        holder.bind(item, team, location, showDistance, specialDow)
        // The position is captured at bind time and reported as it was when the row was bound.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onNearbyPlaceClicked(holder, position, item.place?.id!!)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NearbyPlaceResultView {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_nearby_place_result, parent, false)
        return NearbyPlaceResultView(view)
    }

    fun startListening() {
        if (listenerRegistration == null) {
            listenerRegistration = placesQuery?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // An empty snapshot keeps the current rows, while a non-empty one replaces
                    // them: the old rows are reported removed and the new ones inserted.
                    if (snapshot != null && !snapshot.isEmpty) {
                        // This uses itemCount from the old list, so it must run before places is
                        // replaced.
                        notifyItemRangeRemoved(0, itemCount)
                        places = ArrayList()
                        for (doc in snapshot) {
                            // A document that fails to convert is logged and skipped, so the row
                            // count can be smaller than the snapshot size.
                            try {
                                val item = doc.toObject(NearbyPlaceResult::class.java)
                                // The document id is copied into place.id because bookmark reads
                                // and click callbacks identify a place by that field.
                                item.place?.let { item.place!!.id = doc.id }
                                places!!.add(item)
                                lastDoc = doc
                            } catch (ex: Exception) {
                                Timber.e(ex.message)
                            }
                        }
                        notifyItemRangeInserted(0, places!!.size)
                    }
                    e?.let { Timber.e(e.message) }
                }
            })
        }
    }

    /**
     * Clearing places before notifyDataSetChanged makes the RecyclerView see zero rows.
     */
    fun stopListening() {
        listenerRegistration?.let {
            listenerRegistration!!.remove()
        }
        listenerRegistration = null
        places = null
        lastDoc = null
        notifyDataSetChanged()
    }

}
