/*
 * Fills each location card from a Firestore-backed list of Take records. It binds the place, then
 * starts two asynchronous Firestore reads whose listeners, TeamStatsListener and FanCountListener,
 * update the same holder when they finish. It also shows how far the place is from the user's
 * location, in miles. Card width is fixed when the holder is created. updateUserLocation swaps the
 * location and rebinds every row so the distances refresh.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.location.Location
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Take
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.viewmodel.MyLocationItem

/**
 * Binds [Take] items to their respective views in [RecyclerView].
 */
class MyLocationsAdapter(
        var userLocation: Location?,
        val context: Context,
        val listener: MyLocationsAdapter.MyLocationsListener,
        options: FirestoreRecyclerOptions<Take>
        ) : FirestoreRecyclerAdapter<Take, MyLocationItem>(options) {

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    override fun onBindViewHolder(holder: MyLocationItem, position: Int, take: Take) {
        Timber.d("bind - place %s", take.place)
        if (take.place != null) {
            // Both reads below are keyed by this id, so a bound place must carry one, as the !!
            // requires.
            val placeId = take.place!!.id!!
            holder.bind(take.place!!, position)
            // Load place stats (top six teams)
            firestore.collection(FBStore.COLLECTIONS.placeStats.name).document(take.place!!.id!!).collection("teams")
                .orderBy("sort").limit(6).get().addOnSuccessListener(TeamStatsListener(holder))

            // Load current total fans
            firestore.collection("placeFans").whereEqualTo("place.id", placeId).get()
                .addOnCompleteListener(FanCountListener(holder))

            // Show user's distance from place, if applicable
            if (userLocation != null) {
                val placeLatitude = take.place?.coordinates?.geo?.latitude
                val placeLongitude = take.place?.coordinates?.geo?.longitude
                if (placeLatitude != null && placeLongitude != null) {
                    holder.myPlaceItemDistance?.visibility = View.VISIBLE
                    holder.myPlaceItemBullet?.visibility = View.VISIBLE
                    val placeLoc = Location("")
                    placeLoc.latitude = placeLatitude
                    placeLoc.longitude = placeLongitude
                    // distanceTo returns meters, and the factor converts meters to miles: 1609 m
                    // gives about 1.0, shown as "1.0 MILES AWAY".
                    val distance = (userLocation!!.distanceTo(placeLoc) * 0.000621371192)
                    holder.myPlaceItemDistance?.text = String.format("%.01f MILES AWAY", distance)
                }
            } else {
                // INVISIBLE rather than GONE keeps the space of the distance and bullet, so the
                // card layout does not shift.
                holder.myPlaceItemDistance?.visibility = View.INVISIBLE
                holder.myPlaceItemBullet?.visibility = View.INVISIBLE
            }
        }
        // Both click targets are set even when take.place is null, so the listener can receive a
        // null place.
        holder.itemView?.setOnClickListener {
            listener.onLocationClicked(take.place)
        }
        holder.myPlaceItemBackground?.setOnClickListener {
            listener.onLocationClicked(take.place)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyLocationItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_my_location, parent, false)
        val item = MyLocationItem(view)
        val layoutParams = item.itemView.layoutParams as RecyclerView.LayoutParams
        // Width is half of (screen width minus 44dp), using integer division. For example, if x is
        // 1080 and dpToPx gives 88, the width is (1080 - 88) / 2 = 496.
        layoutParams.width = (UIUtils.getRealScreenSize(context).x - UIUtils.dpToPx(context, 44))/2
        return item
    }

    /**
     * notifyDataSetChanged rebinds every row, which also starts both Firestore reads again for
     * each row that is bound.
     */
    fun updateUserLocation(location: Location) {
        userLocation = location
        notifyDataSetChanged()
    }


    interface MyLocationsListener {
        fun onLocationClicked(place: Place?)
    }
}
