/*
 * Receives Firestore results for the TV schedule query of PlaceTVScheduleFragment and updates that
 * fragment's view. An empty or null snapshot shows the zero state and sends taps on its link to
 * UnclaimedClickListener. Otherwise each document becomes an Event carrying its document id, and
 * the list goes to GamesAdapter with the fragment's listener.
 */
package tv.dorsalia.rabbletv.view.place

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Event

class EventsSnapshotListener(val fragment: PlaceTVScheduleFragment) : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
            Timber.d("onEvent")
            // A null snapshot, which Firestore delivers together with an error, is treated the
            // same as an empty result.
            if(snapshot==null || snapshot.isEmpty){
                Timber.d("no results")
                val tvzerostate: LinearLayout? = fragment.view?.findViewById(R.id.tvZeroState)
                tvzerostate?.visibility = View.VISIBLE
                fragment.view?.findViewById<TextView>(R.id.tvZeroLink)!!.setOnClickListener(
                    UnclaimedClickListener(
                        this
                    )
                )
            } else {
                Timber.d("results?")
                val events = ArrayList<Event>()
                for(document in snapshot) {
                    val event = document.toObject(Event::class.java)
                    // toObject does not fill in the document id, so it is copied onto the event
                    // here.
                    event.id = document.id
                    events.add(event)
                }
                Timber.d("Got %d events",events.size)
                // Hides the zero state in case an earlier empty snapshot showed it.
                fragment.view?.findViewById<LinearLayout>(R.id.tvZeroState)?.visibility = View.GONE
                val rv: RecyclerView? = fragment.view?.findViewById<RecyclerView>(R.id.upcomingGames)
                rv?.adapter = GamesAdapter(
                    events, fragment.listener
                )
                val rv2: RecyclerView? = fragment.view?.findViewById<RecyclerView>(R.id.upcomingGames)
                rv2?.layoutManager = LinearLayoutManager(fragment.context)
            }
    }
}
