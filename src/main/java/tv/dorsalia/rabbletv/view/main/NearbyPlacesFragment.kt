/*
 * Lists nearby places for a location by writing a search request document to Firestore, then
 * following that document and its result subcollection. updateLocation and onPlaceBookmarked start
 * updateFeed, which creates a new request document and attaches searchListener to it. The listener
 * reads the document's "count" to show the list, the empty view or the spinner, and calls
 * listenForPlaces once a count exists. listenForPlaces swaps in a new PlaceFeedAdapter over the
 * first page of results ordered by "dist". The scroll listener then fetches more pages after the
 * adapter's last document until totalCount items are shown.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.NearbyPlaceResult
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.search.SearchPlacesByTeamRequest
import tv.dorsalia.rabbletv.view.controls.EndlessRecyclerViewScrollListener
import tv.dorsalia.rabbletv.viewmodel.NearbyPlaceResultView

/**
 * Acts as the adapter's listener, so bookmark and place clicks on rows are passed on to the host
 * through placeListener.
 */
class NearbyPlacesFragment : Fragment(), PlaceFeedAdapter.HomeFeedAdapterListener {

    /**
     * Fetched in onCreate and again in onResume. Every request and query goes through it, so
     * before onCreate the ?. chains yield null and updateFeed registers nothing.
     */
    private var db: FirebaseFirestore? = null
    /**
     * Replaced on every listenForPlaces call. The scroll listener reads this field when it fires,
     * so paging always continues from the current adapter's lastDoc.
     */
    private var adapter: PlaceFeedAdapter? = null
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onAttach and cleared in onDetach. Its locationMode also decides the flag passed to
     * each new adapter.
     */
    private var placeListener: PlaceListListener? = null
    private var showFilters = false

    /**
     * Null until set from the arguments or by updateLocation. While it is null, updateFeed only
     * logs and returns.
     */
    private var location: Location? = null
    private var locationText: String? = null


    /**
     * The request document made by the latest updateFeed call. buildQuery reads its id, so results
     * always come from the most recent request.
     */
    private var placesSearchRef: DocumentReference? = null
    /**
     * Listener on the request document. It is removed before each new request from updateLocation
     * or onPlaceBookmarked, and in onDestroyView.
     */
    private var registration: ListenerRegistration? = null

    // Watches the search document and shows results, the empty view or the loading state by its "count"
    private val searchListener = EventListener<DocumentSnapshot> { doc, e ->
        Timber.d("onEvent")
        // While first is true the snapshot's content is ignored, and only the loading state below
        // is set.
        if (doc!=null && doc.exists() && !first) {
            // Example: count 40 sets totalCount to 40 and builds the list; count 0 shows the empty
            // view; a missing count keeps the spinner running.
            if (doc.contains("count") && doc.get("count") as Long > 0) {
                Timber.d("%d Results.", doc.get("count"))

                view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.visibility = View.VISIBLE
                view?.findViewById<RelativeLayout>(R.id.Zero_Layout_Nearby)?.visibility = View.GONE
                totalCount = (doc.get("count") as Long).toInt()
                // Runs on every snapshot that has a count, not only the first one, so any later
                // write to the document rebuilds the adapter.
                listenForPlaces()
            } else if (doc.contains("count") && doc.get("count") as Long == 0L) {
                Timber.d("There are zero places.")
                view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.Zero_Layout_Nearby)?.visibility = View.VISIBLE
                view?.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.isRefreshing = false
                totalCount = 0
                // The adapter is still built here, and totalCount 0 keeps onLoadMore from asking
                // for further pages.
                listenForPlaces()
            } else {
                Timber.d("Still no Results...")
                view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.Zero_Layout_Nearby)?.visibility = View.GONE
                view?.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.isRefreshing = true
                // Zero keeps onLoadMore from fetching pages while the count is still unknown.
                totalCount = 0
            }
        }
        // first is a fragment field that is never set back to true. Only the first snapshot of the
        // first request is skipped; later requests are handled from their first snapshot.
        if (first) {
            Timber.d("init. hide, show loading")
            first = false
            view?.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.isRefreshing = true
            view?.findViewById<RelativeLayout>(R.id.Zero_Layout_Nearby)?.visibility = View.GONE
        }
        // Errors are only logged, and the views keep the state the branches above left.
        if (e != null) Timber.e("Error: %s", e.message)
    }

    private fun updateFeed() {
        Timber.d("updateFeed( location: %s, %s )", location?.latitude, location?.longitude)


        if (location != null) {
            view?.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.isRefreshing = true
            Timber.d("registering listener...")


            // document() with no path makes a new id on each call, so every updateFeed writes a
            // separate request instead of reusing an earlier one.
            placesSearchRef = db?.collection(FBStore.COLLECTIONS.search.name)?.document()
             // The write is not awaited. The listener is attached right after it, and the count
             // arrives later through snapshots.
             placesSearchRef?.set(SearchPlacesByTeamRequest(location, null))

            val ref = placesSearchRef

            if (ref != null) {
                // Looks the document up again by id under the "search" collection, the same
                // collection buildQuery reads results from.
                registration = db?.collection("search")?.document(ref.id)
                        ?.addSnapshotListener(searchListener)
            }
        } else {
            Timber.d("skipping due to no location AND no team")
        }
    }

    /**
     * Opens a chooser for sending an email with the recipient, subject and body filled in. The
     * message/rfc822 type asks for apps that handle email.
     */
    private fun emailClicked() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "I Know of a Great Sports Bar")
        intent.putExtra(Intent.EXTRA_TEXT,
                "(add the name or names of your favorite sports bars, what town they're in, and any fun info you feel like sharing)")
        intent.type = "message/rfc822"
        startActivity(Intent.createChooser(intent, "Send Email With"))
    }

    /**
     * Set true once an adapter has been started, and set false when a new location arrives.
     */
    private var feedLoaded: Boolean = false
/**
 * True until the first search snapshot has been seen; see searchListener.
 */
var first = true
    /**
     * The count from the request document. onLoadMore stops fetching once the list holds this many
     * items.
     */
    var totalCount = 0
    /**
     * Rows per Firestore page, used for the first page and for each later one.
     */
    private val pageSize = 25
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Blocks a second page request while one is still waiting for its snapshot.
     */
    private var loadingMore = false
    /**
     * Created on the first listenForPlaces call and added to the recycler only then.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * Runs again on every count change and builds a new adapter and data observer each time. The
     * layout manager is made once, as the scroll listener, which is only added once, keeps it.
     */
    private fun listenForPlaces() {
        Timber.d("listenForPlaces: %s", placesSearchRef?.id)

            // Needed because buildQuery force-unwraps this reference's id.
            if (placesSearchRef == null) {
                Timber.d("placesSearchRef==null")
                return
            }

            if (layoutManager == null) layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            layoutManager?.stackFromEnd =  false
            view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.layoutManager = layoutManager


            // First page: up to 25 results, nearest first by dist.
            val query = buildQuery()

            // The previous adapter stops listening before it is replaced. This flag is true only in
            // CURRENT or SEARCH location mode.
            adapter?.stopListening()
            adapter = PlaceFeedAdapter(query, analytics, this, null, location,
                    placeListener?.locationMode == DorsaliaLocation.LocationMode.CURRENT
                            || placeListener?.locationMode == DorsaliaLocation.LocationMode.SEARCH,
                    null)
            view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.itemAnimator?.addDuration = 200
            view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.adapter = adapter
            view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.isNestedScrollingEnabled = false
        view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.visibility = View.VISIBLE
        view?.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.isRefreshing = false

                if(scrollListener==null) {
                    // layoutManager!! holds because it is set just above on the same call.
                    scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager!!) {
                        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                            Timber.d("onLoadMore - page: %d, total: %d", page, totalItemsCount)
                            if (!loadingMore) {
                                // Needs a last document to page from and fewer items shown than
                                // totalCount. Example: with totalCount 60, pages load at 25 and 50
                                // shown; at 60 shown it stops.
                                if (adapter?.lastDoc != null && totalItemsCount < totalCount) {
                                    loadingMore = true
                                    var pageRegistration: ListenerRegistration? = null
                                    // startAfter continues after the adapter's last document, in
                                    // the same dist order and with the same limit of 25.
                                    pageRegistration = buildQuery()?.startAfter(adapter?.lastDoc!!)?.addSnapshotListener(EventListener<QuerySnapshot> { value, er ->
                                        // A page is read once, so a later change cannot append it again.
                                        pageRegistration?.remove()

                                        if (value != null && !value.isEmpty) {
                                            val places = value.toObjects(NearbyPlaceResult::class.java)
                                            // The page's last snapshot becomes the adapter's new
                                            // lastDoc, and the next onLoadMore starts after it.
                                            val lastDoc = value.last()
                                            adapter?.addDocs(places, lastDoc)
                                        }

                                        // Cleared on the page's snapshot, including errors and
                                        // empty pages, so a failed page can be tried again on the
                                        // next scroll.
                                        loadingMore = false

                                    })
                                }
                            }
                        }
                    }

                    scrollListener?.run {
                        view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.addOnScrollListener(this)
                    }
                }

            // Each new adapter gets its own observer, which makes the recycler visible whenever
            // rows are inserted.
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    Timber.d("onItemRangeInserted(positionStart: %d, itemCount: %d)", positionStart, itemCount)
                    if(itemCount>0) {
                        view?.findViewById<RecyclerView>(R.id.nearbyPlacesRecycler)?.visibility = View.VISIBLE
                    }
                }
            })


            // Started last, after the observer is registered, so the first rows inserted reach
            // that observer.
            adapter?.startListening()
            feedLoaded = true;
        }

    /**
     * Reads the request document's res subcollection, nearest first by dist, 25 at a time.
     * placesSearchRef must be set or the !! throws; listenForPlaces checks this before any call
     * here.
     */
    private fun buildQuery(): Query? {
        return  db?.collection("search")?.document(placesSearchRef!!.id)?.collection( "res")?.orderBy("dist")?.limit(pageSize.toLong())
    }


    /**
     * With both a placeId and an adapter, only that row is updated. Otherwise, when called after a
     * login, the whole search is run again for the current location.
     */
    fun onPlaceBookmarked(placeId: String?, fromLogin: Boolean = false) {
        Timber.d("place bookmarked")
        if (placeId != null && adapter!=null) adapter?.notifyBookmarked(placeId)
        else if (fromLogin) {
            Timber.d("updateFeed")
            registration?.remove()
            updateFeed()
        }
    }

    /**
     * Throws if the host does not implement PlaceListListener, so placeListener is set for as long
     * as the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaceListListener) {
            placeListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement PlaceListListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showFilters = it.getBoolean(ARG_SHOW_FILTERS)

            // -1.0 in either coordinate means no location. A Bundle without these keys returns 0.0
            // for both, which passes the check. Example: lat 40.7 with lng -1.0 leaves location
            // null.
            with(it.getDouble(ARG_LOCATION_LAT) != -1.0 && it.getDouble(ARG_LOCATION_LNG) != -1.0) {
                location = if (this) Location("") else null
                location?.latitude = it.getDouble(ARG_LOCATION_LAT)
                location?.longitude = it.getDouble(ARG_LOCATION_LNG)
            }

            locationText = it.getString(ARG_LOCATION_TEXT)
        }

        db = FirebaseFirestore.getInstance()
        // onCreate follows onAttach, so context is present here for the !!.
        analytics = FirebaseAnalytics.getInstance(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nearby_places, container, false)
    }

    /**
     * Drops both the request document listener and the adapter's listener, so neither keeps
     * receiving snapshots once the views are gone.
     */
    override fun onDestroyView() {
        registration?.remove()
        adapter?.stopListening()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        placeListener = null
    }

    /**
     * Bookmarking is left to the host; the row changes when onPlaceBookmarked is later called with
     * the place id.
     */
    override fun onNearbyPlaceBookmarkClicked(placeId: String, position: Int) {
        Timber.d("onNearbyPlaceBookmarkClicked place: %s", placeId)
        placeListener?.bookmarkPlace(placeId, position)
    }

    override fun onNearbyPlaceClicked(holder: NearbyPlaceResultView, position: Int, placeId: String) {
        Timber.d("onNearbyPlaceClicked place: %s", placeId)
        placeListener?.placeClicked(placeId)
    }

    override fun onResume() {
        super.onResume()
        db = FirebaseFirestore.getInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (context != null) {
            // Pull-to-refresh is turned off, so the spinner is only switched on and off by the
            // code in this class.
            view.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.isEnabled = false
            view.findViewById<SwipeRefreshLayout>(R.id.nearbyPlacesRefresh)?.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.dorsaliaBlueDark),
                    ContextCompat.getColor(requireContext(), R.color.dorsaliaBlue),
                    ContextCompat.getColor(requireContext(), R.color.dorsaliaYellow))
        }

        // Tapping the email layout opens the email chooser.
        view.findViewById<RelativeLayout>(R.id.EmailDan_Nearby)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Timber.d("clicked on email to sam")
                emailClicked()
            }
        })

    }





    companion object {
        const val ARG_SHOW_FILTERS = "ARG_SHOW_FILTERS"
        const val ARG_LOCATION_LAT = "ARG_LOCATION_LAT"
        const val ARG_LOCATION_LNG = "ARG_LOCATION_LNG"
        const val ARG_LOCATION_TEXT = "ARG_LOCATION_TEXT"

        /**
         * Sets no arguments, so onCreate finds none and leaves location and showFilters at their
         * defaults.
         */
        @JvmStatic
        fun newInstance() =
                NearbyPlacesFragment()

    }

    fun updateLocation(acquiredLocation: Location?, locationMode: DorsaliaLocation.LocationMode) {
        Timber.d("updateLocation")
        // Only a non-null location outside ALL mode starts a new search; otherwise the current
        // list stays as it is.
        if (acquiredLocation!=null && locationMode!= DorsaliaLocation.LocationMode.ALL) {
            Timber.d("Location update valid")
            location = acquiredLocation
            // Example: CURRENT mode gives the label "Current"; any other mode uses the location's
            // provider string as the label.
            locationText = if (locationMode== DorsaliaLocation.LocationMode.CURRENT) "Current" else acquiredLocation.provider

            Timber.d("loc: %s %s %s %s", acquiredLocation.provider, acquiredLocation.latitude, acquiredLocation.longitude, locationMode)
            Timber.d("nf.loc: %s %s %s", location?.provider, location?.latitude, location?.longitude)

            // Drops the old document's listener before updateFeed registers a new one, so stale
            // counts stop driving the list.
            registration?.remove()

            feedLoaded=false

            Timber.d("updateFeed")
            updateFeed()
        } else {
            Timber.d("Invalid location or locationMode for nearbyPlaces")
        }
    }
}
