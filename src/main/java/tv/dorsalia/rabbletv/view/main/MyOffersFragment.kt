/*
 * Shows the signed-in user's offers in three lists, switched by a tab bar: claimed but not
 * redeemed, redeemed, and gravy. Each list is a live Firestore query shown through its own
 * MyOffersAdapter. onResume and setUserLocation build and start the adapters through loadOffers,
 * onPause stops them, and the shared listening flag keeps them from being built twice while
 * running. onViewCreated also runs one-shot queries for unread offers to reveal the offer_current,
 * offer_used and offer_gravy views, and adapter clicks are forwarded to the host activity, which
 * must implement MyOffersListener.
 */
package tv.dorsalia.rabbletv.view.main

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.android.synthetic.main.fragment_offers_new.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer

/**
 * Implements the adapter listener so all three adapters report item clicks and redeem taps back
 * here.
 */
class MyOffersFragment : Fragment(), MyOffersAdapter.MyOffersAdapterListener {

    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Set in onAttach from the host context; stays null until then, so every use is null-safe.
     */
    private var listener:MyOffersListener? = null
    private var redeemedAdapter: MyOffersAdapter? = null
    private var claimedAdapter: MyOffersAdapter? = null
    private var gravyAdapter: MyOffersAdapter? = null
    /**
     * True once any setup method has started its adapter; only stopAdapters resets it. If no user
     * is signed in, no setup sets it, so the next onResume tries again.
     */
    private var listening = false
    /**
     * Passed to each adapter only when it is built, so a new location reaches the lists only
     * because setUserLocation rebuilds the adapters.
     */
    private var userLocation:Location? = null

    companion object {
        fun newInstance(): MyOffersFragment{
            return MyOffersFragment()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        // Keeps this instance and its fields (adapters, location, flag) across configuration
        // changes; the views are still recreated, and onResume rebuilds the adapters onto them.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_offers_new, container, false)
    }

    /**
     * Stopping here clears listening, so the next onResume builds fresh adapters rather than
     * reusing the stopped ones.
     */
    override fun onPause() {
        super.onPause()
        if(listening)
            stopAdapters()
    }

    override fun onResume() {
        super.onResume()
        if(isAdded) {
            loadOffers()
        }
    }

    @SuppressLint("ResourceAsColor")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        myClaimedOffers?.isNestedScrollingEnabled = false
        myRedeemedOffers?.isNestedScrollingEnabled = false
        GravyOffers?.isNestedScrollingEnabled = false

        // Only the claimed list starts visible, matching tab position 0.
        GravyOffers.visibility = View.GONE
        myRedeemedOffers.visibility = View.GONE

        offers_tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Position 0 is claimed, 1 redeemed and 2 gravy; each branch leaves exactly one
                // list visible.
                if (offers_tab.selectedTabPosition == 0) {
                    myClaimedOffers.visibility = View.VISIBLE
                    myRedeemedOffers.visibility = View.GONE
                    GravyOffers.visibility = View.GONE

                }

                if (offers_tab.selectedTabPosition == 1) {
                    myClaimedOffers.visibility = View.GONE
                    myRedeemedOffers.visibility = View.VISIBLE
                    GravyOffers.visibility = View.GONE

                }

                if (offers_tab.selectedTabPosition == 2) {
                    myClaimedOffers.visibility = View.GONE
                    myRedeemedOffers.visibility = View.GONE
                    GravyOffers.visibility = View.VISIBLE

                }
            }
        })



        val backButton = view.findViewById<ImageView>(R.id.goback_offers)
        backButton?.apply {
            setOnClickListener {
                 listener?.onYourOffersclosed()
            }
        }

        // Unread claimed offers mark the "current" tab
        db.collection(FBStore.COLLECTIONS.profiles.name)
            .document(auth.currentUser!!.uid).collection("offers").whereEqualTo("read", false)
            .whereEqualTo("claimed", true).whereEqualTo("redeemed", false)
            .get().addOnCompleteListener(object: OnCompleteListener<QuerySnapshot> {
                // The query already filters read == false, so any single result reveals the view;
                // an empty or failed result leaves it as the layout set it.
                override fun onComplete(task: Task<QuerySnapshot>) {
                    if(task.isSuccessful){
                        val results = task.result.toObjects(ProfileOffer::class.java)
                        for (offer in results) {
                            if(offer.read == false){
                                offer_current?.visibility = View.VISIBLE

                            }
                        }
                    }
                }
            })

        // Unread redeemed offers, whether or not they are marked claimed, reveal the offer_used
        // view.
        db.collection(FBStore.COLLECTIONS.profiles.name)
            .document(auth.currentUser!!.uid).collection("offers").whereEqualTo("read", false)
            .whereEqualTo("redeemed", true)
            .get().addOnCompleteListener(object: OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {
                    if(task.isSuccessful){
                        val results = task.result.toObjects(ProfileOffer::class.java)
                        for (offer in results) {
                            if(offer.read == false){
                                offer_used?.visibility = View.VISIBLE

                            }
                        }
                    }
                }
            })


        // Unread gravy offers reveal the offer_gravy view, independent of the claimed or redeemed
        // flags.
        db.collection(FBStore.COLLECTIONS.profiles.name)
            .document(auth.currentUser!!.uid).collection("offers").whereEqualTo("read", false)
            .whereEqualTo("gravy", true)
            .get().addOnCompleteListener(object: OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {
                    if(task.isSuccessful){
                        val results = task.result.toObjects(ProfileOffer::class.java)
                        for (offer in results) {
                            if(offer.read == false){
                                offer_gravy?.visibility = View.VISIBLE

                            }
                        }
                    }
                }
            })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Fails fast with a RuntimeException if the host does not implement MyOffersListener; a null
     * context fails at the !! instead.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if(context is MyOffersListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement MyOffersListener")
        }
    }

    /**
     * Stores the location, then stops any running adapters so that loadOffers passes its listening
     * check and builds three new adapters carrying this location. If nothing is listening yet, it
     * simply loads.
     */
    fun setUserLocation(location:Location) {
        userLocation = location
        if(listening)
            stopAdapters()
        loadOffers()
    }

    /**
     * Does nothing while listening, so repeated onResume calls do not stack adapters. Claimed,
     * redeemed and gravy are set up in that order, and each replaces the previous adapter in its
     * field.
     */
    private fun loadOffers() {
        if(!listening) {
            setupClaimedOffers()
            setupRedeemedOffers()
            setupGravyOffers()

        }
    }

    /**
     * Stops all three live queries. Adapters that were never built are skipped by the null-safe
     * calls.
     */
    private fun stopAdapters() {
        claimedAdapter?.stopListening()
        redeemedAdapter?.stopListening()
        gravyAdapter?.stopListening()
        listening = false
    }

    /**
     * Callbacks the host activity receives for navigation and offer actions from this screen.
     */
    interface MyOffersListener {
        fun onRedeemOfferClicked(offer:Offer)
        fun onShowOfferClicked(offer:Offer, profileOffer: ProfileOffer)
        fun onExplorePlacesClicked()
        fun onYourOffersclosed()
    }

    /**
     * Reads profiles/<uid>/offers where redeemed is true, ascending by dateRedeemed, and binds the
     * result to the redeemed list. Skipped entirely when no user is signed in.
     */
    private fun setupRedeemedOffers() {
        val auth = FirebaseAuth.getInstance()
        if(auth.currentUser != null) {
            val firestore = FirebaseFirestore.getInstance()
            // The path is built from the current user's uid; for uid "u1" it becomes
            // "profiles/u1/offers".
            val path = String.format("profiles/%s/offers", FirebaseAuth.getInstance().currentUser!!.uid)
            val redeemedOffersQuery = firestore.collection(path)
                .whereEqualTo("redeemed", true)
                .orderBy("dateRedeemed")
            val options = FirestoreRecyclerOptions.Builder<ProfileOffer>()
                .setQuery(redeemedOffersQuery, ProfileOffer::class.java)
                .build()

            myRedeemedOffers?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            redeemedAdapter = MyOffersAdapter(this@MyOffersFragment, context, userLocation, options)
            myRedeemedOffers?.adapter = redeemedAdapter
            redeemedAdapter?.startListening()
            listening = true
        }
    }

    /**
     * Claimed list: offers with claimed true and redeemed false, ascending by dateClaimed, so an
     * offer leaves this list once it is redeemed.
     */
    private fun setupClaimedOffers() {
        val auth = FirebaseAuth.getInstance()
        if(auth.currentUser != null) {
            val firestore = FirebaseFirestore.getInstance()
            val path = String.format("profiles/%s/offers", FirebaseAuth.getInstance().currentUser!!.uid)
            val claimedOffersQuery = firestore.collection(path)
                .whereEqualTo("claimed", true)
                .whereEqualTo("redeemed", false)
                .orderBy("dateClaimed")
            val options = FirestoreRecyclerOptions.Builder<ProfileOffer>()
                .setQuery(claimedOffersQuery, ProfileOffer::class.java)
                .build()

            myClaimedOffers?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            claimedAdapter = MyOffersAdapter(this, context, userLocation, options)
            myClaimedOffers?.adapter = claimedAdapter
            claimedAdapter?.startListening()
            listening = true
        }
    }

    /**
     * Gravy list: offers with gravy true, with no orderBy, so Firestore returns them in document
     * ID order.
     */
    private fun setupGravyOffers() {
        val auth = FirebaseAuth.getInstance()
        if(auth.currentUser != null) {
            val firestore = FirebaseFirestore.getInstance()
            val path = String.format("profiles/%s/offers", FirebaseAuth.getInstance().currentUser!!.uid)
            val gravyOffersQuery = firestore.collection(path)
                .whereEqualTo("gravy", true)
            val options = FirestoreRecyclerOptions.Builder<ProfileOffer>()
                .setQuery(gravyOffersQuery, ProfileOffer::class.java)
                .build()

            GravyOffers?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            gravyAdapter = MyOffersAdapter(this, context, userLocation, options)
            GravyOffers?.adapter = gravyAdapter
            gravyAdapter?.startListening()
            listening = true
        }
    }

    /**
     * Passes the tapped offer and its profile record straight to the host.
     */
    override fun onOfferClicked(offer: Offer, profileOffer:ProfileOffer) {
        listener?.onShowOfferClicked(offer, profileOffer)
    }

    /**
     * A null offer is ignored, so the host is only called with a real offer.
     */
    override fun onRedeemClicked(offer: Offer?) {
        offer?.apply {
            listener?.onRedeemOfferClicked(this)
        }
    }


    /**
     * Only logs the redeemed offer's id; no list is changed here, as the live queries already pick
     * up the change.
     */
    fun offerRedeemed(offer:Offer) {
        Timber.d("offer redeemed: %s", offer.id)
    }

    /**
     * No action: the adapters update themselves from their live queries.
     */
    override fun onOffersChanged() {

    }

}
