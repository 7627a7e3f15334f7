/*
 * Lists events from a Firestore subcollection through a FirestoreRecyclerAdapter that is built
 * only once the view exists. The adapter's listening is tied to onStart and onStop, and each bound
 * row gets its document id and a click that goes to the host captured in onAttach. The host
 * handles both the back action and what a tapped event does.
 */
package tv.dorsalia.rabbletv.view.profile

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.ProfileEvent
import tv.dorsalia.rabbletv.viewmodel.ProfileEventItem

/**
 * Shows the signed-in user's saved events from profiles/{uid}/events, soonest first, kept live
 * while the fragment is started. A tapped event goes to the host, which marks it read and opens
 * it.
 */
class MyEvents : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach; calls through it use ?., so taps after detach do
     * nothing.
     */
    private var listener: ProfileEventsListener? = null
    /**
     * The adapter is rebuilt on every onViewCreated, and onStart and onStop guard for it still
     * being null.
     */
    private var adapter: FirestoreRecyclerAdapter<ProfileEvent, ProfileEventItem>? = null

    /**
     * The host context must implement ProfileEventsListener; any other context throws here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProfileEventsListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement ProfileEventsListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back goes to the host instead of popping this fragment here.
        view.findViewById<View>(R.id.myEventsBack).setOnClickListener {
            listener?.event_goback_profile()
        }

        // Needs a signed-in user: a null currentUser throws here.
        val query = FirebaseFirestore.getInstance().collection(FBStore.COLLECTIONS.profiles.name)
                .document(FirebaseAuth.getInstance().currentUser!!.uid).collection("events")
                .orderBy("eventStartDate")
        // Each document is mapped to a ProfileEvent by this class.
        val options = FirestoreRecyclerOptions.Builder<ProfileEvent>()
                .setQuery(query, ProfileEvent::class.java)
                .build()
        // The adapter keeps its own snapshot list, so the model and the snapshot at a given
        // position always match.
        adapter = object : FirestoreRecyclerAdapter<ProfileEvent, ProfileEventItem>(options) {
            override fun onBindViewHolder(holder: ProfileEventItem, position: Int, model: ProfileEvent) {
                // id is excluded from the mapping, so it comes from the document.
                model.id = snapshots.getSnapshot(position).id
                holder.bind(model)
                // The click is set again on every bind, so a recycled row always opens its current
                // event.
                holder.itemView.setOnClickListener { listener?.onEventClicked(model) }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileEventItem {
                // Rows are inflated without attaching them; RecyclerView attaches them itself.
                return ProfileEventItem(LayoutInflater.from(parent.context).inflate(R.layout.item_my_event, parent, false))
            }
        }
        // The layout manager is set before the adapter on the same list view.
        view.findViewById<RecyclerView>(R.id.myEventsList).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.myEventsList).adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // The live query starts here, and its first results arrive asynchronously afterwards.
        adapter?.startListening()
    }

    override fun onStop() {
        // Listening stops before super.onStop, so no more updates reach the list once the fragment
        // stops.
        adapter?.stopListening()
        super.onStop()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The host goes back to the profile, and opens a tapped event.
     */
    interface ProfileEventsListener {
        fun event_goback_profile()
        fun onEventClicked(event: ProfileEvent)
    }

    companion object {

        /**
         * No arguments are needed, because the user is read from FirebaseAuth when the view is
         * created.
         */
        @JvmStatic
        fun newInstance(): MyEvents {
            return MyEvents()
        }
    }
}
