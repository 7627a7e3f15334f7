/*
 * Shows upcoming games at one place. After the view exists it queries Firestore events for the
 * place id stored by newInstance, and EventsSnapshotListener fills the list or the zero state on
 * every snapshot. The registration is removed in onDestroyView and again in onDestroy, and
 * onViewCreated makes a fresh one, so each recreated view gets its own listener.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.util.Calendar
import timber.log.Timber
import tv.dorsalia.rabbletv.R

private const val ARG_PLACE_ID = "ARG_PLACE_ID"
class PlaceTVScheduleFragment : Fragment() {

    /**
     * Set in onCreate from arguments. onViewCreated reads it, so a fragment created without
     * arguments throws there.
     */
    private lateinit var placeId: String
    private var registration: ListenerRegistration?=null

    /**
     * Internal so that EventsSnapshotListener and UnclaimedClickListener can reach the host.
     */
    internal var listener: PlaceDetailsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is PlaceDetailsListener) {
            listener=(context)
        } else throw RuntimeException(context.toString()+ " must implement PlaceDetailsListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            placeId = it.getString(ARG_PLACE_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_place_tvschedule, container, false)
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // onViewCreated registers again when the view comes back.
        registration?.remove()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        val calendar = Calendar.getInstance()
        // The bound is the start of today: at 15:30 or at 09:30 it is 00:00:01.
        calendar.set(Calendar.HOUR_OF_DAY,0)
        calendar.set(Calendar.MINUTE,0)
        calendar.set(Calendar.SECOND,1)
        calendar.set(Calendar.MILLISECOND,0)
        val db = FirebaseFirestore.getInstance()
        val eventRef = db.collection("events")
        // Matches only events at this place whose team1 has stats and that start today or later,
        // earliest first, at most 50. Firestore requires the first orderBy to be on the
        // range-filtered field, which is why eventStartDate is used for both.
        val dayQuery = eventRef.whereEqualTo("place.id",placeId)
            .whereEqualTo("statsGameData.team1.hasStats",true)
            .whereGreaterThanOrEqualTo("eventStartDate",calendar.time)
            .orderBy("eventStartDate", Query.Direction.ASCENDING).limit(50L)
        // Kept so onDestroyView and onDestroy can remove the listener.
        registration=dayQuery.addSnapshotListener(
            EventsSnapshotListener (
                this
            )
        )
    }
    companion object {
        @JvmStatic
        fun newInstance(placeId: String) =
                PlaceTVScheduleFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PLACE_ID, placeId)
                    }
                }
    }
}
