/*
 * Shows a paged feed of places for a team near a location, read from Firestore. Location and team
 * come from the fragment arguments or from the update methods. searchPlaces finds the team's
 * earliest scheduled game to pick a day of week, writes a search request document and listens to
 * it. When that document reports a positive count, listenForPlaces builds a PlaceFeedAdapter over
 * the request's "res" subcollection and pages further with an endless scroll listener. The fields
 * placesSearch, listening, totalCount and loadingMore carry this state between callbacks. Each
 * update tears down the current listeners before searching again, and row taps are passed on to
 * the host PlaceListListener.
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import java.util.Calendar

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.GameSchedule
import tv.dorsalia.rabbletv.model.firebase.NearbyPlaceResult
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchPlacesByTeamRequest
import tv.dorsalia.rabbletv.view.controls.EndlessRecyclerViewScrollListener
import tv.dorsalia.rabbletv.viewmodel.NearbyPlaceResultView

/**
 * Row taps from PlaceFeedAdapter arrive here through HomeFeedAdapterListener and are forwarded to
 * the host activity.
 */
class WatchPartyFragment : Fragment(), PlaceFeedAdapter.HomeFeedAdapterListener {
    /**
     * The host activity, set in onAttach and cleared in onDetach; listenForPlaces also reads its
     * locationMode.
     */
    private var placeListener: PlaceListListener? = null

    private var showFilters: Boolean = false
    private var location: Location? = null
    /**
     * "All" selects the all-areas zero-state wording in placesListener; any other value, or null,
     * gets the local-town wording.
     */
    private var locationText: String? = null
    private var team: Team? = null

    private var db: FirebaseFirestore? = null
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Day index 0..6 passed to the adapter. setDOW(null) leaves it unchanged, so it keeps the
     * previous search's day, or null if none was ever set.
     */
    private var specialDOW: Int? = null
    private var placeFeedAdapter: PlaceFeedAdapter? = null
    /**
     * The current search request document. buildPlacesQuery dereferences it with !!, so it must be
     * set before listenForPlaces or paging runs.
     */
    private var placesSearch: DocumentReference? = null
    /**
     * Listener on the request document. It is removed before being replaced, on every update and
     * in onDestroyView.
     */
    private var placesRegistration: ListenerRegistration? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Stops listenForPlaces from building a second adapter when the request document fires again.
     * Every update and onDestroyView reset it to false, so the next positive count rebuilds the
     * feed.
     */
    private var listening: Boolean = false
    /**
     * Row limit for the first query and for each scroll page.
     */
    private var pageSize = 25
    /**
     * True while a scroll page query is pending, so that scroll events do not start overlapping
     * page loads.
     */
    private var loadingMore = false
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * While true, placesListener skips reading the snapshot, hides the zero layout, shows the
     * spinner and then clears the flag.
     */
    private var initializing = false
    /**
     * Total from the request's count. Example: with a count of 60 and a page size of 25, pages
     * load at 25 and 50 items, and loading stops once 60 items are shown.
     */
    private var totalCount = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any activity hosting this fragment must implement PlaceListListener; otherwise attaching
        // throws.
        placeListener = context as? PlaceListListener ?: throw RuntimeException("$context must implement PlaceListListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance(location, enabled) supplies only the location. ARG_TEAM and ARG_SHOW_FILTERS
        // are absent, so team stays null and getBoolean returns false.
        arguments?.let {
            showFilters = it.getBoolean(ARG_SHOW_FILTERS)
            team = it.getParcelable(ARG_TEAM)
            val loc = it.getParcelable<DorsaliaLocation>(ARG_LOCATION)
            // The Location gets an empty provider string. The !! throws if the DorsaliaLocation
            // has no coordinates.
            location = if (loc == null) null else {
                Location("").apply {
                    latitude = loc.lat!!
                    longitude = loc.lng!!
                }
            }
            // The location's name becomes locationText, so a location named "All" selects the
            // all-areas zero state.
            if (loc != null) this.locationText = loc.name
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_watch_party, container, false)
    }

    /**
     * Stops the adapter and the request listener so that no Firestore callback updates a destroyed
     * view. Clearing listening lets the next positive count build a fresh adapter.
     */
    override fun onDestroyView() {
        listening = false
        placeFeedAdapter?.stopListening()
        placesRegistration?.remove()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        placeListener = null
    }

    override fun onResume() {
        super.onResume()

        db = FirebaseFirestore.getInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // db and analytics must be set before searchPlaces, because listenForPlaces passes
        // analytics to the adapter. If context is null, analytics stays uninitialised, and reading
        // it throws.
        db = FirebaseFirestore.getInstance()
        context?.let { analytics = FirebaseAnalytics.getInstance(it) }

        // The search completes asynchronously, so the view setup below runs before any result
        // arrives.
        searchPlaces()

        // A tap opens a mail chooser through emailClicked.
        view?.findViewById<RelativeLayout>(R.id.EmailDan)?.setOnClickListener {
            Timber.d("clicked on email to alex")
            emailClicked()
        }

        if (context != null){
            // Pull-to-refresh is disabled; the layout serves only as a loading spinner through
            // isRefreshing.
            view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isEnabled = false

            view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.setColorSchemeColors(
                    context?.let { ContextCompat.getColor(it, R.color.dorsaliaBlueDark) } as Int,
                    context?.let { ContextCompat.getColor(it, R.color.dorsaliaBlue) } as Int,
                    context?.let { ContextCompat.getColor(it, R.color.dorsaliaYellow) } as Int
            )
        }

        // The zero layout stays hidden until the request document reports a count of zero.
        view?.findViewById<RelativeLayout>(R.id.Zero_layout)?.visibility = View.GONE
    }

    // Looks up the team's next game on either side to pick the day of week,
    // then posts a search request and listens for its result count.
    private fun searchPlaces() {
        // With neither a location nor a team id, nothing is searched and the spinner is not
        // started.
        if (location == null && team?.id == null)
            return

        // The nested callbacks below fill these captured variables. The team2 query starts only
        // after the team1 query completes, so both values are known when they are compared.
        var gs1: GameSchedule? = null
        var gs2: GameSchedule? = null

        view?.findViewById<RelativeLayout>(R.id.Zero_layout)?.visibility = View.GONE

        view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = true

        Timber.d("getting next game for: %s", team?.id)

        db?.collection("games")
                ?.whereEqualTo("team1.id", team?.id)
                ?.orderBy("activeStart", Query.Direction.ASCENDING)
                ?.limit(1)
                ?.get()
                ?.addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                    override fun onComplete(qs: Task<QuerySnapshot>) {
                        // An empty or failed result leaves gs1 null. limit(1) with ascending
                        // activeStart makes index 0 the earliest game.
                        if (qs.isSuccessful && !qs.result.isEmpty) {
                            Timber.d("game for team1.id")
                            qs.result.toObjects(GameSchedule::class.java).also { Timber.d("gs1: %s", it); gs1 = it.get(0) }
                        } else {
                            Timber.d("no game for team1.id")
                        }
                        db?.collection("games")
                                ?.whereEqualTo("team2.id", team?.id)
                                ?.orderBy("activeStart", Query.Direction.ASCENDING)
                                ?.limit(1)
                                ?.get()
                                ?.addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                    override fun onComplete(qs2: Task<QuerySnapshot>) {
                                        if (qs2.isSuccessful && !qs2.result.isEmpty) {
                                            Timber.d("game for team2.id")
                                            qs2.result.toObjects(GameSchedule::class.java).also { Timber.d("gs: %s", it); gs2 = it.get(0) }
                                        } else {
                                            Timber.d("no game for team2.id")
                                        }
                                        // The earlier start wins, and a tie goes to gs2. Example:
                                        // gs1 starting Saturday 19:00 and gs2 starting Friday
                                        // 20:00 give a positive compareTo, so gs2 sets the day
                                        // (Friday, 5).
                                        if (gs1 != null && gs2 != null) {
                                            if (gs1!!.activeStart!!.compareTo(gs2!!.activeStart!!) < 0) {
                                                setDOW(gs1)
                                                Timber.d("setting dow1 g1: %d", specialDOW)
                                            }
                                            else {
                                                setDOW(gs2)
                                                Timber.d("setting dow1 g2: %d", specialDOW)
                                            }
                                        } else if (gs1 == null && gs2 == null) {
                                            // With no game on either side, specialDOW keeps its
                                            // previous value.
                                            setDOW(null)
                                            Timber.d("setting2 dow: %d", specialDOW)
                                        } else if (gs1 != null) {
                                            setDOW(gs1)
                                            Timber.d("setting dow2 g1: %d", specialDOW)
                                        } else if (gs2 != null){
                                            setDOW(gs2)
                                            Timber.d("setting dow2 g2: %d", specialDOW)
                                        }
                                        // Each search writes a new auto-id request document and
                                        // then listens to that same document for its result count,
                                        // in place of any earlier search's listener.
                                        placesSearch = db?.collection(FBStore.COLLECTIONS.search.name)?.document()
                                        // The request holds the location and team. placesListener
                                        // later reads a "count" field from this document, and
                                        // buildPlacesQuery reads its "res" subcollection.
                                        placesSearch?.set(SearchPlacesByTeamRequest(location, team))
                                        if (placesSearch != null) {
                                            // Removing the old registration stops an earlier
                                            // search's count from driving the feed.
                                            placesRegistration?.remove()
                                            placesRegistration =  db?.collection("search")
                                                    ?.document(placesSearch!!.id)
                                                    ?.addSnapshotListener(placesListener)
                                        }
                                    }
                                })
                    }
                })
    }

    /**
     * Branches on the request's "count": a positive count builds the feed, zero shows the zero
     * state, and a missing count keeps the spinner. The count is cast to Long, which is the type
     * Firestore returns for integer fields.
     */
    private var placesListener: EventListener<DocumentSnapshot?> = object : EventListener<DocumentSnapshot?> {
        override fun onEvent(snap: DocumentSnapshot?, exc: FirebaseFirestoreException?) {
            Timber.d("onEvent")
            if (snap != null && snap.exists() && !initializing) {
                if (snap.contains("count") && snap.get("count") as Long > 0) {
                    Timber.d("%d Results.", snap.get("count"))
                    view?.findViewById<RelativeLayout>(R.id.Zero_layout)?.visibility = View.GONE
                    view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = false
                    view?.findViewById<RelativeLayout>(R.id.Watch_Party_Layout)?.visibility = View.VISIBLE

                    // The Long count is narrowed to Int for comparison with the adapter's item
                    // count in onLoadMore.
                    totalCount = (snap.get("count") as Long).toInt()

                    // Later changes to the count do not rebuild the feed, because listenForPlaces
                    // returns early while listening is true.
                    listenForPlaces()

                } else if (snap.contains("count") && snap.get("count") as Long == 0L) {
                    Timber.d("There are zero results.")

                    view?.findViewById<RelativeLayout>(R.id.Zero_layout)?.visibility = View.VISIBLE
                    totalCount = 0

                    // The all-areas wording hides the first line and the current-location image.
                    // The local wording shows them and names the team in the text.
                    if (locationText == "All") {
                        view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = false
                        view?.findViewById<TextView>(R.id.zero_state_current_1)?.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.zero_state_current_2)?.text = getString(R.string.Zero_State_All_1)
                        view?.findViewById<TextView>(R.id.zero_state_current_3)?.text = "Your team needs some representation. Tell us your favorite ${team?.name} bar so other fans know what's up."

                        view?.findViewById<TextView>(R.id.zero_current)?.visibility = View.GONE
                        view?.findViewById<ImageView>(R.id.Zero_Current_Image)?.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.zero_state_current_4)?.let { it.text = "Be the First " + team?.name + " Fan"}
                    } else {
                        view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = false
                        view?.findViewById<TextView>(R.id.zero_current)?.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.Zero_Current_Image)?.visibility = View.VISIBLE
                        view?.findViewById<TextView>(R.id.zero_state_current_1)?.visibility = View.VISIBLE

                        view?.findViewById<TextView>(R.id.zero_state_current_1)?.let { it.text = "Holy smokes. We don't have any ${team?.name} bars in this town yet."}
                        view?.findViewById<TextView>(R.id.zero_state_current_2)?.text = getString(R.string.Zero_State_City_2)
                        view?.findViewById<TextView>(R.id.zero_state_current_3)?.text = "If you know a ${team?.name} , let us know. We'll add it to Barfinder so fans know what's up."
                        view?.findViewById<TextView>(R.id.zero_state_current_4)?.let { it.text = "Help " + team?.name + " Fans"}
                    }
                } else {
                    // A missing count means the request has no result yet, so the zero texts and
                    // the list are hidden and the spinner stays on.
                    Timber.d("Still no Results...")

                    totalCount = 0

                    view?.findViewById<TextView>(R.id.zero_state_current_1)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.zero_current)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.Zero_Current_Image)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.visibility = View.GONE
                    view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = true
                }
            }
            // This runs after the count branches, so in the initializing case the snapshot is
            // ignored and only the loading state is shown.
            if (initializing) {
                Timber.d("init. hide, show loading")

                initializing = false

                view?.findViewById<RelativeLayout>(R.id.Zero_layout)?.visibility = View.GONE
                view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = true
            }
            // Errors are only logged; in that case the snapshot is usually null and none of the
            // branches above run.
            if (exc != null) Timber.e("Error: %s", exc.message)

        }
    }

    private fun emailClicked() {

        // ACTION_SEND with the message/rfc822 type, shown through a chooser, lets the user pick an
        // email app.
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@support.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "I Know of a Great Sports Bar")
        intent.putExtra(Intent.EXTRA_TEXT,"(add the name or names of your favorite sports bars, what town they're in, and any fun info you feel like sharing)")
        intent.type = "message/rfc822"

        startActivity(Intent.createChooser(intent, "Send Email With"))

    }

    private fun listenForPlaces() {
        // Makes the method idempotent for one search; updates clear the flag before searching
        // again.
        if (listening) return
        Timber.d("listenForPlaces: %s", placesSearch?.id)

        // buildPlacesQuery uses placesSearch!!, so without a request document no feed is built.
        if (placesSearch==null) {
            Timber.d("placesSearchRef==null")
            return
        }
        // The layout manager is created once and reused, because the single scroll listener is
        // bound to this instance.
        if (layoutManager == null) layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        layoutManager?.setStackFromEnd(false)


        view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.layoutManager = layoutManager

        // First page: official results in distance or name order, up to pageSize rows.
        val query = buildPlacesQuery()
        // team is still null when the location factory made this fragment and no team was given
        // yet. The flag tells the adapter whether the location mode is CURRENT or SEARCH.
        placeFeedAdapter = PlaceFeedAdapter(query, analytics, this, team,
                location,
                placeListener?.locationMode == DorsaliaLocation.LocationMode.CURRENT ||
                placeListener?.locationMode == DorsaliaLocation.LocationMode.SEARCH, specialDOW)
        // Also sets the insert animation duration, applied as paged rows arrive.
        view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.itemAnimator?.addDuration = 200

        view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.adapter = placeFeedAdapter
        view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.isNestedScrollingEnabled = false
        view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.visibility = View.VISIBLE
        view?.findViewById<SwipeRefreshLayout>(R.id.watchPartyPlacesRefresh)?.isRefreshing = false

        // The scroll listener is created and added only once. It reads placeFeedAdapter when it
        // fires, so after a rebuild it pages the current adapter.
        if (scrollListener == null) {
            scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager!!) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    Timber.d("onLoadMore - page: %d, total: %d", page, totalItemsCount)
                    // Skips a load while one is pending, when the adapter has no last document
                    // yet, or when every counted result is shown. Example: with totalCount 30 and
                    // 30 items shown, no query is made.
                    if (loadingMore || (placeFeedAdapter?.lastDoc == null) || totalItemsCount >= totalCount)
                        return
                    loadingMore = true
                    // Starting after the adapter's last document continues the same ordering from
                    // where the previous page ended.
                    val pageQuery = buildPlacesQuery()?.startAfter(placeFeedAdapter?.lastDoc!!)
                    var pageRegistration: ListenerRegistration? = null
                    pageRegistration = pageQuery?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(qs: QuerySnapshot?, exc: FirebaseFirestoreException?) {
                            // A page is read once, so a later change cannot append it again.
                            pageRegistration?.remove()
                            if (qs != null && !qs.isEmpty) {
                                val places = qs.toObjects(NearbyPlaceResult::class.java)
                                val last: DocumentSnapshot = qs.last()
                                placeFeedAdapter?.addDocs(places, last)
                            }
                            // Cleared on the page's event, even an empty or failed one, so a page
                            // that returns nothing does not block later scroll-triggered loads.
                            loadingMore = false
                        }
                    })
                }
            }
            view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)
        }

        // Shows the list again when rows are inserted, undoing the GONE set while the count was
        // missing.
        placeFeedAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                Timber.d("onItemRangeInserted(positionStart: %d, itemCount: %d)",positionStart, itemCount)
                if (itemCount > 0)
                    view?.findViewById<RecyclerView>(R.id.watchPartyPlacesRecycler)?.visibility = View.VISIBLE
            }
        })

        // The adapter begins loading the query. listening is set afterwards, so a repeat positive
        // count does not rebuild the feed.
        placeFeedAdapter?.startListening()
        listening = true

    }
    /**
     * A null game does nothing, so the caller's previous specialDOW remains.
     */
    private fun setDOW(gs: GameSchedule?) {
        if (gs != null){
            val c = Calendar.getInstance()
            c.time = gs.activeStart
            // A TBA game is shifted 4 hours before the day is taken. For example, a 22:00 Saturday
            // start becomes 02:00 Sunday, so DAY_OF_WEEK is Calendar.SUNDAY (1), kept as 0 (0..6 as
            // NearbyPlaceResultView reads it). The day uses the device's default time zone.
            if (gs.isTba == true) c.add(Calendar.HOUR, 4)
            // Subtracting 1 maps Calendar.SUNDAY..SATURDAY (1..7) to 0..6, so Wednesday (4)
            // becomes 3.
            specialDOW = c.get(Calendar.DAY_OF_WEEK) - 1
        }
    }

    /**
     * Reads the current request's "res" subcollection, keeping only official results. It orders by
     * "dist" when a location is known and by "place.name" otherwise, and limits each query to
     * pageSize. It returns null if db is null, and throws if placesSearch is null.
     */
    private fun buildPlacesQuery(): Query? {
        return db
                ?.collection("search")
                ?.document(placesSearch!!.id)
                ?.collection("res")
                ?.whereEqualTo("official", true)
                ?.orderBy(if (location == null) "place.name" else "dist")
                ?.limit(pageSize.toLong())
    }

    /**
     * The location's provider becomes locationText. A null provider while the host NavActivity is
     * in ALL mode yields "All". The current feed and request listener are then dropped and a new
     * search starts.
     */
    fun updateLocation(location: Location?) {
        this.location = location
        this.locationText =  location?.provider
        if (this.locationText == null && activity is NavActivity && (activity as NavActivity).locationMode == DorsaliaLocation.LocationMode.ALL)
            this.locationText = "All"
        listening = false
        placeFeedAdapter?.stopListening()
        placesRegistration?.remove()
        searchPlaces()
    }

    /**
     * Replaces the team and restarts the search the same way updateLocation does, keeping the
     * current location.
     */
    fun updateTeam(team: Team?) {
        Timber.d("updateTeam")
        this.team = team
        listening = false
        placeFeedAdapter?.stopListening()
        placesRegistration?.remove()
        searchPlaces()
    }

    /**
     * Forwards the tapped place id to the host; the holder and position are not used.
     */
    override fun onNearbyPlaceClicked(holder: NearbyPlaceResultView, position: Int, placeId: String) {
        placeListener?.placeClicked(placeId)
    }

    /**
     * Bookmarking is handled by the host, which later calls onPlaceBookmarked.
     */
    override fun onNearbyPlaceBookmarkClicked(placeId: String, position: Int) {
        placeListener?.bookmarkPlace(placeId, position)
    }

    /**
     * With an id and an adapter, only that row is marked. Without either, and only when called
     * from login, the search is rerun.
     */
    fun onPlaceBookmarked(placeId: String?, fromLogin: Boolean = false) {
        Timber.d("place bookmarked")
        if (placeId != null && placeFeedAdapter != null) placeFeedAdapter?.notifyBookmarked(placeId) else {
            if (fromLogin) {
                Timber.d("updateFeed")
                searchPlaces()
            }
        }
    }

    /**
     * Setting both values before one searchPlaces call avoids running two searches in a row.
     */
    fun updateTeamAndLocation(location: Location, team: Team?) {
        this.location = location
            this.location?.latitude = location.latitude
            this.location?.longitude = location.longitude

        this.locationText =  location.provider
        if (this.locationText == null && activity is NavActivity && (activity as NavActivity).locationMode == DorsaliaLocation.LocationMode.ALL)
            this.locationText = "All"
        this.team = team
        listening = false
        placeFeedAdapter?.stopListening()
        placesRegistration?.remove()
        searchPlaces()

    }

    companion object {

        /**
         * Argument bundle keys read in onCreate.
         */
        const val ARG_LOCATION = "ARG_LOCATION"
        const val ARG_LOCATION_ENABLED = "ARG_LOCATION_ENABLED"
        const val ARG_SHOW_FILTERS = "ARG_SHOW_FILTERS"
        const val ARG_TEAM = "ARG_TEAM"

        /**
         * With no arguments, team and location are null, so searchPlaces does nothing until an
         * update method supplies them.
         */
        @JvmStatic
        fun newInstance() = WatchPartyFragment()

        /**
         * Stores the location and the enabled flag as fragment arguments. onCreate turns the
         * location into a Location and locationText.
         */
        @JvmStatic
        fun newInstance(location: DorsaliaLocation?, locationEnabled: Boolean) =
                WatchPartyFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_LOCATION, location)
                        putBoolean(ARG_LOCATION_ENABLED, locationEnabled)
                    }
                }
    }
}
