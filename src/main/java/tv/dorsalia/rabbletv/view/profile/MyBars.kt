/*
 * Shows the signed-in user's saved places. After the view is created, it listens to the places
 * subcollection of the user's profile document in Firestore, and on each snapshot it rebuilds a
 * MyBarAdapter from the documents. The hosting context must implement PlaceBarListener, which
 * receives back-button presses and row clicks. The listener registration is removed when the view
 * or the fragment is destroyed, and each run of onViewCreated registers a new one.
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
import android.widget.ImageView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place

class MyBars : Fragment() {

    private var listener: PlaceBarListener? = null
    private var placesRegistration: ListenerRegistration? = null
    lateinit var auth: FirebaseAuth

    lateinit var db: FirebaseFirestore
    private var place: Place? = null
    private var places: MutableList<Place>? = null


    /**
     * Throws a RuntimeException if the host does not implement PlaceBarListener, so listener is
     * set before any click can reach it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaceBarListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement PlaceDetailsListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // auth must be set here, because onViewCreated reads it and an unset lateinit would throw.
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        if (arguments != null) {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mybars_profile, container, false)

    }

    override fun onDestroy() {
        // Stop listening
        placesRegistration?.remove()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // onViewCreated listens again when the view comes back.
        placesRegistration?.remove()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val backButton = view.findViewById<ImageView>(R.id.goback_offers)
        backButton.setOnClickListener {
            listener?.bar_backto_profile()
        }

        val profiles = FirebaseFirestore.getInstance().collection("profiles")
        val user = auth.currentUser
        // A signed-in user is required, since a null currentUser throws here; the path read is
        // profiles/<uid>/places.
        val placesRef = profiles.document(user!!.uid).collection("places")

        // Each snapshot carries the whole result set, so the list is rebuilt from scratch. The
        // error argument e is not read, and a null snapshot leaves the screen unchanged.
        placesRegistration = placesRef?.addSnapshotListener(EventListener<QuerySnapshot>{ qs, e ->


            if (qs != null) {
                // An empty result empties the list, so a removed last place leaves the screen.
                if (!qs.isEmpty) {
                    val favorits = ArrayList<Place>()
                    val euroDrinks = ArrayList<Place>()


                    places = mutableListOf<Place>()


                    for (snapshot in qs) {


                        // convert each document into a Place
                        place = snapshot.toObject(Place::class.java)!!

                        places!!.add(place!!)


                    }


                    // the view may already be gone when a snapshot arrives
                    this.view?.findViewById<RecyclerView>(R.id.MyBars)?.adapter =
                            MyBarAdapter(places, listener)

                    // The layout manager is set only when there are places; an empty result
                    // replaces the adapter but keeps any manager set earlier.
                    this.view?.findViewById<RecyclerView>(R.id.MyBars)?.layoutManager = LinearLayoutManager(context)

                } else {
                    this.view?.findViewById<RecyclerView>(R.id.MyBars)?.adapter = MyBarAdapter(null, listener)
                }


            }
        })

    }

    /**
     * Implemented by the hosting context: the adapter calls OnBarClicked with the place's id, and
     * the back button calls bar_backto_profile.
     */
    interface PlaceBarListener {
        fun bar_backto_profile()
        fun OnBarClicked(placeId: String?)
    }

    companion object {

        @JvmStatic
        fun newInstance(): MyBars {
            return MyBars()
        }

    }
}
