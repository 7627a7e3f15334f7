/*
 * Shows a feed of nearby places for a team and a location, backed by Firestore search documents.
 * updatePlaceFeed writes a new document to the search collection holding the location and team,
 * then listenForPlaceResults watches that document. When the document carries a matches map,
 * resultsListener chooses which empty-state panel to show and calls listenForPlaces, which queries
 * the document's res subcollection, filtered by the active chips and ordered by dist, through a
 * PlaceFeedAdapter. The flags first, loading and updateWhenVisible decide whether a new search
 * runs and whether the shimmer placeholder or the list is visible. Team and location arrive from
 * fragment arguments, the user's profile, the host activity, the search dialog via onSave, or
 * saved city preferences, and each of these paths ends in updatePlaceFeed.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v4.view.ViewCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.TextUtils
import android.transition.ChangeBounds
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions

import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.NearbyPlaceResult
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchPlacesAndTeamNearbyRequest
import tv.dorsalia.rabbletv.utils.ColorUtil
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.dialogs.SearchDialogFragment
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.viewmodel.NearbyPlaceResultView

/**
 * Receives row taps from PlaceFeedAdapter through HomeFeedAdapterListener. The host activity must
 * implement EventsListener; onAttach enforces this with a cast.
 */
class Places2Fragment : Fragment(), PlaceFeedAdapter.HomeFeedAdapterListener {

    /**
     * Dialog opened by the toolbar tap; cleared again by onCancel and onSave.
     */
    private var searchDialog: SearchDialogFragment? = null
    /**
     * Host activity cast in onAttach; it supplies device fixes and handles bookmark likes.
     */
    private var eventsListener: EventsListener? = null

    private var layoutManager: LinearLayoutManager? = null

    /**
     * Set in onCreate; every query and search write goes through it, so no feed method may run
     * before onCreate.
     */
    lateinit var db: FirebaseFirestore

    /**
     * Handles every snapshot of the current search document. The matches map is read with the
     * string keys "true" and "false" holding counts. For example true=3 sets hasMatches and shows
     * the filter bar; true=0 with false=0 sets noResults and shows the no-results panel; true=0
     * with false=5, or a missing "true" key, shows the no-matches panel. Whenever a matches map is
     * present, the results list is rebuilt through listenForPlaces.
     */
    private var resultsListener: EventListener<DocumentSnapshot> = EventListener { snap, exc ->
        Timber.d("onEvent")

        if (snap != null && snap.exists() && snap.get("matches") != null) {
            Timber.d("There are results...")

            // Assumes matches is stored as a map; the counts are read as Long, the type Firestore
            // returns for integer fields.
            val matchesMap = snap.get("matches") as HashMap<String,Any?>
            var hasMatches = false
            var noResults = false
            if (matchesMap.get("true") != null && matchesMap.get("true") as Long > 0) {
                hasMatches = true
            }
            if (matchesMap.get("true") != null && matchesMap.get("true") as Long == 0L && matchesMap.get("false") != null && matchesMap.get("false") as Long == 0L) {
                noResults = true
            }

            Timber.d("hasMatches: %s, noResults: %s", hasMatches, noResults)
            view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.placeFilters)?.visibility = if (hasMatches) View.VISIBLE else View.GONE

            view?.findViewById<LinearLayout>(R.id.noMatchesDisplay)?.visibility = if (hasMatches == false && noResults == false) View.VISIBLE else View.GONE
            view?.findViewById<LinearLayout>(R.id.noResultsDisplay)?.visibility = if (hasMatches == false && noResults == true) View.VISIBLE else View.GONE
            // Runs on every snapshot that has matches, so each update of the search document
            // replaces the adapter.
            listenForPlaces()
        } else {
            Timber.d("There are no results..")
            // The first snapshot without matches after each new search is ignored, so the shimmer
            // stays in place of the no-results panel until a later snapshot arrives.
            // updatePlaceFeed sets the flag again for each search.
            if (skipEmptyOnce) {
                skipEmptyOnce = false
                return@EventListener
            }
            view?.findViewById<LinearLayout>(R.id.placeFilters)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.noMatchesDisplay)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.noResultsDisplay)?.visibility = View.VISIBLE
            view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.visibility = View.GONE
        }
    }
    /**
     * Registration for the listener on the search document; removed before each new search so that
     * only the latest search drives the panels.
     */
    private var placesListener: ListenerRegistration? = null
    /**
     * Search document written by the latest updatePlaceFeed that had a location. While it is null,
     * listenForPlaces and listenForPlaceResults do nothing.
     */
    private var placesSearchRef: DocumentReference? = null

    /**
     * Centre point written into each search request; also passed to the adapter and to the search
     * dialog.
     */
    var homeFeedLocation: Location? = null
    /**
     * Team sent with the search and used for toolbar and chip colors; set from the arguments or by
     * applyTeamColors.
     */
    private var homeFeedTeam: Team? = null
    /**
     * Last device fix received; new fixes are measured against it in setUserLocation.
     */
    private var userLocation: Location? = null
    private var userTeam: Team? = null
    private var teamsFilterAll: Boolean = false
    /**
     * Label shown in locationFilterLabel, passed to the search dialog and kept in the saved
     * instance state.
     */
    private var homeFeedLocationText: String? = "Current Location"
    private var profile: Profile? = null
    /**
     * Each of the three chip flags adds one equality filter to the results query; onSave sets all
     * three back to false.
     */
    private var officialOnly = false
    private var fanFavoriteOnly = false
    private var gameOnTvOnly = false

    /**
     * Set when neither the device location nor a saved city is available; makes onSave store the
     * chosen city in shared preferences.
     */
    var needsCityPref = false

    private var feedAdapter: PlaceFeedAdapter? = null

    /**
     * True from the start of a search until the adapter reports inserted rows; while true,
     * refreshFeedVisibility keeps the shimmer visible.
     */
    private var loading = false
    /**
     * Opens the gate in updatePlaceFeed once the first search has run; set by location and team
     * changes and by onDestroy.
     */
    private var updateWhenVisible = false
    private var listening = false
    private var hasPlaceResults = false
    /**
     * True until the first rows arrive; together with loading it keeps the placeholder showing.
     */
    private var first = true
    private var skipEmptyOnce = true

    /**
     * Whether the feed follows the device location instead of a chosen city.
     */
    var useCurrent = false
    private var locationEnabled = false

    lateinit var auth: FirebaseAuth
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Puts the view back into its loading look: shimmer visible and animating, list and filter bar
     * hidden. It changes no flags, so a later refreshFeedVisibility can undo it.
     */
    fun reset() {
        Timber.d("reset")
        view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.visibility = View.VISIBLE
        view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.startShimmerAnimation()
        view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.visibility = View.GONE
        view?.findViewById<View>(R.id.placeFilters)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.visibility = View.GONE
    }

    /**
     * Chooses between the placeholder and the list using first and loading. The filter bar is only
     * hidden here; it becomes visible again only through resultsListener when there are matches.
     */
    private fun refreshFeedVisibility() {
        if (first || loading) {
            view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.visibility = View.VISIBLE
            view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.startShimmerAnimation()
            view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.visibility = View.GONE
            view?.findViewById<View>(R.id.placeFilters)?.visibility = View.GONE
        } else {
            view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.visibility = View.GONE
            view?.findViewById<ShimmerFrameLayout>(R.id.nearbyPlaceShimmer)?.stopShimmerAnimation()
            view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.visibility = View.VISIBLE
        }
    }

    /**
     * Gives a filter chip its off look in fixed grey colors. Elevation is set only on API 21 and
     * above. context!! throws if the fragment is detached.
     */
    private fun styleFilterDisabled(textView: TextView?, cardView: CardView?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView?.setElevation(UIUtils.dpToPx(context, 4).toFloat())
        }
        cardView?.setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.dorsaliaAlmostWhite))
        textView?.setTextColor(ContextCompat.getColor(context!!, R.color.dorsaliaGreyText))
        // Tints the chip's left compound drawable, which is index 0 of the drawables array.
        textView?.compoundDrawables?.get(0)?.setColorFilter(ContextCompat.getColor(context!!, R.color.dorsaliaGreyText), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Stores the team as homeFeedTeam even when it cannot be colored, then paints the toolbar and
     * sets the team label. The first color must be a six-character hex string without a hash; any
     * other length returns early, after the team has already been stored.
     */
    private fun applyTeamColors(team: Team) {
        Timber.d("setHomeFeedTeam: %s", team)
        homeFeedTeam = team

        val teamColors: MutableList<String>? = homeFeedTeam?.colors

        if (homeFeedTeam == null || teamColors == null || teamColors.size == 0 || teamColors[0].length != 6) {
            Timber.d("Team was null or not colored")
            return
        }
        Timber.d("Setting actionbar background")

        if (activity == null) {
            return
        }

        Timber.d("setting home feed for team: %s (%s)", team.name, teamColors[0])
        // For example, teamColors[0] = "1A2B3C" parses as #1A2B3C. The vertical gradient runs from
        // the 0.9 variant at the top, through the color itself, to the 0.7 variant at the bottom;
        // ColorUtil.manipulateColor produces the variants.
        val homeColor: Int = Color.parseColor("#" + teamColors[0])
        val newColors = intArrayOf(
                ColorUtil.manipulateColor(homeColor, .9f),
                homeColor,
                ColorUtil.manipulateColor(homeColor, .7f)
        )
        val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, newColors)
        view?.findViewById<Toolbar>(R.id.eventsToolbar)?.background = gd

        val label: TextView? = view?.findViewById<TextView>(R.id.teamFilterLabel)
        // The nickname takes priority over the full name.
        label?.text = if (team.nickname != null) (team.nickname) else team.name
    }

    /**
     * Gives a chip its on look. When the team has at least two colors, the first becomes the card
     * background and the second the text and icon tint. Otherwise the card is white with grey
     * text. The strings are parsed as hex with a leading hash added.
     */
    private fun enableFilter(textView: TextView?, cardView: CardView?) {
        var textColor = ContextCompat.getColor(context!!, R.color.dorsaliaGreyText)
        var backgroundColor = Color.WHITE
        val teamColors: MutableList<String>? = homeFeedTeam?.colors
        if (teamColors != null && teamColors.size > 1) {
            backgroundColor = Color.parseColor("#" + teamColors[0])
            textColor = Color.parseColor("#" + teamColors[1])
        }
        cardView?.setCardBackgroundColor(backgroundColor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView?.setElevation(UIUtils.dpToPx(context, 4).toFloat())
        }
        textView?.setTextColor(textColor)
        textView?.compoundDrawables?.get(0)?.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Builds the results query for the current search and swaps in a new PlaceFeedAdapter over it.
     * Every branch ends in orderBy on dist. In Firestore, equality filters combined with ordering
     * on a different field need a composite index for each combination used.
     */
    private fun listenForPlaces() {
        Timber.d("listenForPlaces")

        placesSearchRef?.let {
            val query = db
                            .collection("search")
                            .document(it.id)
                            .collection("res").let {
                                // The branches are checked from top to bottom, so the three-flag
                                // case must come before the pairs and the pairs before the single
                                // flags. For example, official plus game-on-TV without fan
                                // favourite fails the first two branches and matches the third.
                                when {
                                    officialOnly && fanFavoriteOnly && gameOnTvOnly -> it.whereEqualTo("official", true).whereEqualTo("showGames", true).whereEqualTo("fanFav", true).orderBy("dist")
                                    officialOnly && fanFavoriteOnly -> it.whereEqualTo("official", true).whereEqualTo("fanFav", true).orderBy("dist")
                                    officialOnly && gameOnTvOnly -> it.whereEqualTo("showGames", true).whereEqualTo("official", true).orderBy("dist")
                                    fanFavoriteOnly && gameOnTvOnly -> it.whereEqualTo("showGames", true).whereEqualTo("fanFav", true).orderBy("dist")
                                    gameOnTvOnly -> it.whereEqualTo("showGames", true).orderBy("dist")
                                    officialOnly -> it.whereEqualTo("official", true).orderBy("dist")
                                    fanFavoriteOnly -> it.whereEqualTo("fanFav", true).orderBy("dist")
                                    else -> it.orderBy("dist")
                                }
                            }
            // A vertical, top-down layout manager, created again for every query.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            layoutManager?.stackFromEnd = false

            view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.setLayoutManager(layoutManager)
            hasPlaceResults = false
            // The previous adapter stops listening before it is replaced.
            feedAdapter?.stopListening()
            // Passes this fragment as the click listener for the rows, plus the current team and
            // location.
            feedAdapter = PlaceFeedAdapter(query, analytics, this, homeFeedTeam, homeFeedLocation, true, null)
            view?.findViewById<RecyclerView?>(R.id.homeFeedPlaces)?.itemAnimator?.addDuration = 200
            view?.findViewById<RecyclerView?>(R.id.homeFeedPlaces)?.adapter = feedAdapter
            view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.isNestedScrollingEnabled = false
            // The first non-empty insert ends the loading state: the flags are cleared and the
            // list is shown, and one second later refreshFeedVisibility hides and stops the
            // shimmer. An empty result inserts nothing, so the user sees the empty-state panels
            // set by resultsListener.
            feedAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    Timber.d("onItemRangeInserted(positionStart: %d, itemCount: %d)", positionStart, itemCount)
                    if (itemCount > 0) {
                        hasPlaceResults = true
                        view?.findViewById<RecyclerView>(R.id.homeFeedPlaces)?.visibility = View.VISIBLE
                        updateWhenVisible = false
                        loading = false
                        first = false
                        // Handler() binds to the calling thread's looper, so this callback must
                        // run on a looper thread such as the main thread.
                        Handler().postDelayed({
                            refreshFeedVisibility()
                        }, 1000)
                    }
                }
            })
            // Listening starts only after the observer is registered, so the first inserts reach
            // it.
            feedAdapter?.startListening()
            // Tells onDestroy that an adapter needs stopping.
            listening = true
        }
    }

    /**
     * Starts a new search. After the first run it proceeds only when a caller has set
     * updateWhenVisible, so repeated calls from lifecycle paths do not write duplicate search
     * documents.
     */
    private fun updatePlaceFeed() {
        Timber.d("updatePlaceFeed")

        if (!first && !updateWhenVisible) {
            return
        }
        Timber.d("first: %s", first)
        Timber.d("updateWhenVisible: %s", updateWhenVisible)
        loading = true
        refreshFeedVisibility()
        // With a team, no location and useCurrent off, a fixed fallback point is used. When
        // useCurrent is on and a device fix is cached, that fix is used instead.
        if (homeFeedLocation == null && homeFeedTeam != null && useCurrent == false) {
            // Without a location, default to Chicago.
            Timber.d("homeFeedTeam not null")
            // The provider name is empty; only the coordinates are read.
            homeFeedLocation = Location("")
            homeFeedLocation!!.latitude = 41.8781
            homeFeedLocation!!.longitude = -87.6298
            setLocationText("Chicago, IL")
        } else if (homeFeedLocation == null && useCurrent && userLocation != null && homeFeedTeam != null) {
            setLocationText("Current Location")
            homeFeedLocation = userLocation
        }
        Timber.d("homefeedlocation and teams not null")
        reset()
        // Re-enables the skip of the first empty snapshot in resultsListener for this search.
        skipEmptyOnce = true
        // Detaches from the previous search document before a new one is created, so stale
        // snapshots cannot overwrite the panels.
        placesListener?.remove()
        if (homeFeedLocation != null) {
            // document() with no id creates a fresh random-id document. set writes the request;
            // resultsListener and listenForPlaces then read this document and its res
            // subcollection.
            placesSearchRef = db.collection(FBStore.COLLECTIONS.search.name).document()
            placesSearchRef?.set(SearchPlacesAndTeamNearbyRequest(homeFeedLocation!!, homeFeedTeam))
        }
        // When there is still no location, placesSearchRef keeps the previous search, so the
        // listener is attached again to that older document. On a first run it is null, nothing is
        // attached, and the shimmer stays.
        listenForPlaceResults()
    }

    /**
     * Attaches resultsListener to the search document by its id and keeps the registration, so the
     * next search can remove it. The path uses the literal collection name "search", which must
     * match the collection the request was written to.
     */
    private fun listenForPlaceResults() {
        Timber.d("listenForPlaceResults")

        if (placesSearchRef != null) {
            loading = true
            Timber.d("placesSearchRef.id: %s", placesSearchRef!!.id)
            placesListener = db
                    .collection("search")
                    .document(placesSearchRef!!.id)
                    .addSnapshotListener(resultsListener)
            Timber.d("registered")
        }
    }

    /**
     * Redraws one row after a like so that its bookmark state updates. fromLogin shows the shimmer
     * again through reset but starts no new search.
     */
    fun likedPlace(position: Int?, fromLogin: Boolean = false) {
        Timber.d("likedPlace: %d", position)
        if (position != null && feedAdapter != null) {
            Timber.d("notifying item changed at %d", position)
            feedAdapter?.notifyItemChanged(position)
        }
        if (fromLogin) {
            reset()
        }
    }

    /**
     * Loads the tapped place from Firestore and, once it arrives, opens the detail screen with a
     * shared-element transition on the title. Transition names carry the row position; position 3
     * gives place_trans_img_3 and place_trans_txt_3, and both are handed to the detail activity.
     * The MainActivity cast throws under any other host.
     */
    override fun onNearbyPlaceClicked(holder: NearbyPlaceResultView, position: Int, placeId: String) {

        Timber.d("go to place detail: %s", placeId)

        val transitionImageName = "place_trans_img_%d".format(position)
        val titleTransitionName = "place_trans_txt_%d".format(position)
        val sharedElement = holder.itemView.findViewById<TextView>(R.id.placeItemName)
        val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, Pair(sharedElement, titleTransitionName))
        (activity as MainActivity).getMyLocation()

        db.collection("places")
                .document(placeId)
                .get()
                .addOnCompleteListener(PlaceClickListener(this, transitionImageName, titleTransitionName, options))
    }

    /**
     * Completion handler for the place fetch; it holds the fragment and the transition data. A
     * failed or missing document is ignored without feedback, while any exception during mapping
     * or navigation shows a short toast.
     */
    private class PlaceClickListener(
            private val fragment: Places2Fragment,
            private val imageTransitionName: String,
            private val textTransitionName: String,
            private val options: ActivityOptionsCompat) : OnCompleteListener<DocumentSnapshot> {
        override fun onComplete(task: Task<DocumentSnapshot>) {
            // task.result is read only after isSuccessful, because reading it on a failed task
            // throws.
            if (task.isSuccessful && task.result.exists()) {
                try {
                    val place = task.result.toObject(Place::class.java)
                    if (place != null) {
                        val bundle = Bundle()
                        bundle.putString("place_id", place.id)
                        bundle.putString("place_name", place.name)
                        bundle.putString("user_uid", fragment.profile?.uid)
                        bundle.putString("user_displayName", fragment.profile?.displayName)
                        // Logs a tap_place analytics event with the place and user ids before
                        // navigating.
                        fragment.analytics.logEvent("tap_place", bundle)

                        // fragment.context!! throws if the fragment was detached while the fetch
                        // ran; the catch turns that into the toast.
                        fragment.startActivity(Place2Activity.newIntent(fragment.context!!, place, imageTransitionName, textTransitionName), options.toBundle())
                    }
                } catch (ex: Exception) {
                    Toast.makeText(fragment.context, "Invalid place data. Sorry!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Passes the bookmark tap on to the host activity.
     */
    override fun onNearbyPlaceBookmarkClicked(placeId: String, position: Int) {
        eventsListener?.likePlace(placeId, position)
    }

    /**
     * Contract the host activity has to fulfil; getMyLocation may return null when no fix is
     * known.
     */
    interface EventsListener {
        fun likePlace(placeId: String, position: Int?)
        fun likePlace(place: Place, position: Int?)
        fun getMyLocation(): Location?
    }

    /**
     * Location has been enabled after have permission
     *
     */
    fun locationEnabled() {
        // Switches the feed to follow the device. Clearing homeFeedLocation lets updatePlaceFeed
        // take userLocation, and updateWhenVisible forces a run after the first one. If no fix is
        // cached yet, homeFeedLocation stays null and no new search document is written.
        Timber.d("locationEnabled")
        locationEnabled = true
        useCurrent = true
        updateWhenVisible = true
        homeFeedLocation = null
        updatePlaceFeed()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label is restored only when the field is null.
        if (savedInstanceState != null && homeFeedLocationText == null) {
            homeFeedLocationText = savedInstanceState.getString(BUNDLE_SAVE_LOCATION_TEXT)
        }
    }

    /**
     * If the host does not implement EventsListener, the cast fails and attaching throws a
     * ClassCastException naming the activity.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            eventsListener = activity as EventsListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement HomeListener")
        }
    }

    /**
     * The search was cancelled.
     */
    fun onCancel() {
        searchDialog?.dismissAllowingStateLoss()
        searchDialog = null
    }

    /**
     * retainInstance keeps this object across configuration changes, so its fields survive while
     * the view is recreated. The arguments supply the location flag and the team. Without a team,
     * it is loaded from the signed-in user's profile: the team named by selectedTeamId if that is
     * set, otherwise the first team in the profile's teams subcollection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        retainInstance = true
        arguments?.let {
            locationEnabled = it.getBoolean(ARG_LOCATION_ENABLED)
            homeFeedTeam = it.getParcelable(ARG_TEAM)
            useCurrent = locationEnabled
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sharedElementEnterTransition = ChangeBounds()
        }
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        context?.let { analytics = FirebaseAnalytics.getInstance(it) }

        if (homeFeedTeam == null) {
            val currentUser = auth.currentUser
            if (currentUser != null) {
                Timber.d("Fetching selectedTeamId for user: %s", currentUser.uid)
                db.collection("profiles")
                        .document(currentUser.uid)
                        .get()
                        .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                            override fun onComplete(task: Task<DocumentSnapshot>) {
                                if (task.isSuccessful && task.result.exists()) {
                                    // Keeps the profile for the user id and display name attached
                                    // to analytics events.
                                    profile = task.result.toObject(Profile::class.java)
                                    val selectedTeamId = task.result["selectedTeamId"]
                                    Timber.d("profile.selectedTeamId: %s", selectedTeamId)
                                    // The cast throws if selectedTeamId is stored as something
                                    // other than a string.
                                    if (selectedTeamId != null && !TextUtils.isEmpty(selectedTeamId as String)) {
                                        // Fetch the team details
                                        db.collection("teams")
                                                .document(selectedTeamId)
                                                .get()
                                                .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                                                    override fun onComplete(task: Task<DocumentSnapshot>) {
                                                        if (task.isSuccessful && task.result.exists()) {
                                                            Timber.d("selectedTeamId: %s", selectedTeamId)
                                                            val team: Team? = task.result.toObject(Team::class.java)
                                                            // setUserTeam colors the toolbar and tries the first
                                                            // search. If the view is already gone by the time
                                                            // this runs, the view lookups return null and only
                                                            // the fields change.
                                                            team?.let { setUserTeam(it) }
                                                        } else {
                                                            Timber.d("no")
                                                        }
                                                    }
                                                })
                                    } else {
                                        Timber.d("No team selected")
                                        // Pick the first of the user's teams and store it as the selected one.
                                        db.collection("profiles")
                                                .document(auth.currentUser!!.uid)
                                                .collection("teams")
                                                .get()
                                                .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                                    override fun onComplete(task: Task<QuerySnapshot>) {
                                                        if (task.isSuccessful) {
                                                            val snapshotTeams = task.result.toObjects(Team::class.java)
                                                            if (snapshotTeams.size > 0) {
                                                                Timber.d("setting selectedTeamId: %s", selectedTeamId)
                                                                setUserTeam(snapshotTeams.get(0))
                                                                // id!! requires the team document to map with an id.
                                                                // The merge option keeps the other profile fields
                                                                // while selectedTeamId is written.
                                                                val updateMap = hashMapOf<String, Any>("selectedTeamId" to snapshotTeams[0].id!!)
                                                                db.collection("profiles").document(auth.currentUser!!.uid).set(updateMap, SetOptions.merge())
                                                            }
                                                        }
                                                    }
                                                })
                                    }
                                } else {
                                    Timber.d("no profile results")
                                }
                            }

                        })
            }
        } else {
            // A team from the arguments is applied straight away.
            homeFeedTeam?.let { setUserTeam(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_places2, container, false)
    }

    /**
     * Stops the adapter's query listener and sets updateWhenVisible, so that a later
     * updatePlaceFeed on this retained instance runs a fresh search.
     */
    override fun onDestroy() {
        Timber.d("onDestroy")
        if (listening) {
            updateWhenVisible = true
            if (feedAdapter != null) {
                feedAdapter?.stopListening()
                listening = false
            }
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A search was entered or selected
     */
    fun onSave(location: Location?, locationText: String?, team: Team, useCurrent: Boolean) {

        Timber.d("onSave - locationText: %s, useCurrent: %s", locationText, useCurrent)
        officialOnly = false
        fanFavoriteOnly = false
        gameOnTvOnly = false

        view?.findViewById<LinearLayout>(R.id.noResultsDisplay)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.noMatchesDisplay)?.visibility = View.GONE

        styleFilterDisabled(view?.findViewById<TextView?>(R.id.placeFilterOfficialBar), view?.findViewById<CardView?>(R.id.placeFilterOfficialBarCard))
        styleFilterDisabled(view?.findViewById<TextView?>(R.id.placeFilterFanFavorite), view?.findViewById<CardView?>(R.id.placeFilterFanFavoriteCard))
        styleFilterDisabled(view?.findViewById<TextView?>(R.id.placeFilterGameOnTV), view?.findViewById<CardView?>(R.id.placeFilterGameOnTVCard))

        applyTeamColors(team)
        this.useCurrent = useCurrent
        // The refreshed userLocation also becomes the feed's location, replacing a chosen city.
        if (useCurrent) {
            userLocation = eventsListener?.getMyLocation()
            homeFeedLocation = userLocation
            setLocationText("Current Location")
        } else if (!TextUtils.isEmpty(locationText)) {
            homeFeedLocation = location
            setLocationText(locationText!!)
        }
        // Lets updatePlaceFeed pass its first-run gate.
        updateWhenVisible = true
        updatePlaceFeed()
        searchDialog?.dismiss()
        searchDialog = null
        // The city is stored only when the user was prompted for one and location is off. The
        // write runs on an RxJava io worker, and apply then commits to disk asynchronously.
        if (needsCityPref && !locationEnabled && activity != null && homeFeedLocation != null) {
            Schedulers.io().createWorker().schedule({
                // Stash for preloading at MainActivity next time
                val editor: SharedPreferences.Editor? = activity!!.getSharedPreferences(DorsaliaApp::class.java.name, Context.MODE_PRIVATE).edit()
                editor?.putString(getString(R.string.prefsLastCityName), locationText)
                // The coordinates are stored as decimal strings.
                editor?.putString(getString(R.string.prefsLastCityLat), homeFeedLocation!!.latitude.toString())
                editor?.putString(getString(R.string.prefsLastCityLng), homeFeedLocation!!.longitude.toString())
                editor?.apply()
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (homeFeedLocationText != null) {
            outState.putString(BUNDLE_SAVE_LOCATION_TEXT, homeFeedLocationText)
        }
    }

    /**
     * Wires up pull-to-refresh, the search toolbar, app bar elevation and the filter chips, seeds
     * the location from the host, and finally calls updatePlaceFeed under its usual gate.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SwipeRefreshLayout>(R.id.simpleSwipeRefreshLayout).setOnRefreshListener {
            // Re-listen for places after a short delay.
            view.findViewById<SwipeRefreshLayout>(R.id.simpleSwipeRefreshLayout).setColorSchemeColors(Color.GRAY)
            // One second later the results query is rebuilt. The refresh flag is set and cleared
            // in the same run, so the spinner stops once the new adapter is attached, not when its
            // data arrives.
            Handler().postDelayed(Runnable {
                view.findViewById<SwipeRefreshLayout>(R.id.simpleSwipeRefreshLayout).isRefreshing = true
                listenForPlaces()
                view.findViewById<SwipeRefreshLayout>(R.id.simpleSwipeRefreshLayout).isRefreshing = false
            }, 1000)
        }
        view.findViewById<ImageView?>(R.id.searchIcon)?.setColorFilter(Color.WHITE)

        view.findViewById<Toolbar>(R.id.eventsToolbar)?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("user_uid", profile?.uid)
            bundle.putString("user_displayName", profile?.displayName)
            analytics.logEvent("search_tapped", bundle)

            // The dialog is pre-filled with the current flags, team, label and location.
            searchDialog = SearchDialogFragment.newInstance(locationEnabled, useCurrent, homeFeedTeam, homeFeedLocationText, homeFeedLocation)
            searchDialog?.show(activity?.supportFragmentManager, SearchDialogFragment::class.java.toString())
        }




        // The app bar must sit directly in a CoordinatorLayout, or this cast throws.
        val appBarParams = view.findViewById<AppBarLayout?>(R.id.homeFeedAppBar)?.layoutParams as CoordinatorLayout.LayoutParams
        appBarParams.topMargin = 0
        view.findViewById<AppBarLayout?>(R.id.homeFeedAppBar)?.setLayoutParams(appBarParams)


        view.findViewById<AppBarLayout?>(R.id.homeFeedAppBar)?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Elevation rises to 16dp once the bar scrolls (negative offset) and drops to a
                // near-zero 0.1 px while the bar is fully expanded.
                ViewCompat.setElevation(appBarLayout, if (verticalOffset < 0) UIUtils.dpToPx(context, 16).toFloat() else 0.1.toFloat())
            }
        })

        refreshFeedVisibility()

        // A known device fix seeds both the user location and the feed location before the first
        // search, replacing any location kept from earlier.
        if (eventsListener?.getMyLocation() != null) {
            userLocation = eventsListener?.getMyLocation()
            homeFeedLocation = eventsListener?.getMyLocation()
        }

        // Tapping the hint reuses the toolbar's click handler to open the search dialog.
        view.findViewById<TextView?>(R.id.changeFilterText)?.setText(Html.fromHtml("Please <b>Select a Different Location.</b>"))
        view.findViewById<TextView?>(R.id.changeFilterText)?.setOnClickListener {
            view.findViewById<Toolbar>(R.id.eventsToolbar)?.performClick()
        }

        // Each chip toggles its flag, restyles itself, logs the new state with the user's ids, and
        // rebuilds only the results query on the existing search document; it writes no new
        // search.
        view.findViewById<TextView?>(R.id.placeFilterOfficialBar)?.setOnClickListener {
            officialOnly = !officialOnly

            val bundle = Bundle()
            bundle.putString("user_uid", profile?.uid)
            bundle.putString("user_displayName", profile?.displayName)

            if (officialOnly) {
                enableFilter(view.findViewById<TextView?>(R.id.placeFilterOfficialBar), view.findViewById<CardView?>(R.id.placeFilterOfficialBarCard))
                bundle.putString("state", "on")
            } else {
                bundle.putString("state", "off")
                styleFilterDisabled(view.findViewById<TextView?>(R.id.placeFilterOfficialBar), view.findViewById<CardView?>(R.id.placeFilterOfficialBarCard))
            }

            analytics.logEvent("filter_official_team_bar", bundle)
            listenForPlaces()
        }
        view.findViewById<TextView?>(R.id.placeFilterFanFavorite)?.setOnClickListener {
            fanFavoriteOnly = !fanFavoriteOnly

            val bundle = Bundle()
            bundle.putString("user_uid", profile?.uid)
            bundle.putString("user_displayName", profile?.displayName)

            if (fanFavoriteOnly) {
                bundle.putString("state", "on")
                enableFilter(view.findViewById<TextView?>(R.id.placeFilterFanFavorite), view.findViewById<CardView?>(R.id.placeFilterFanFavoriteCard))
            } else {
                bundle.putString("state", "off")
                styleFilterDisabled(view.findViewById<TextView?>(R.id.placeFilterFanFavorite), view.findViewById<CardView?>(R.id.placeFilterFanFavoriteCard))
            }

            analytics.logEvent("filter_fan_favorite", bundle)
            listenForPlaces()
        }

        view.findViewById<TextView?>(R.id.placeFilterGameOnTV)?.setOnClickListener {
            gameOnTvOnly = !gameOnTvOnly

            val bundle = Bundle()
            bundle.putString("user_uid", profile?.uid)
            bundle.putString("user_displayName", profile?.displayName)

            var state: String
            if (gameOnTvOnly) {
                enableFilter(view.findViewById<TextView?>(R.id.placeFilterGameOnTV), view.findViewById<CardView?>(R.id.placeFilterGameOnTVCard))
                state = "on"
            } else {
                styleFilterDisabled(view.findViewById<TextView?>(R.id.placeFilterGameOnTV), view.findViewById<CardView?>(R.id.placeFilterGameOnTVCard))
                state = "off"
            }
            bundle.putString("state", state)
            analytics.logEvent("filter_game_on_TV", bundle)
            listenForPlaces()
        }

        // Runs last, so all listeners are wired before any results arrive.
        updatePlaceFeed()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null && homeFeedLocationText == null) {
            homeFeedLocationText = savedInstanceState.getString(BUNDLE_SAVE_LOCATION_TEXT)
        }
    }

    /**
     * Uses the last saved city when all three preference values are present, and sets first so
     * that updatePlaceFeed runs. Otherwise it sets needsCityPref, blanks the label and opens the
     * search dialog by clicking the toolbar, which does nothing when no view exists yet. Requires
     * a MainActivity host.
     */
    fun setCityFilterFromPrefs() {
        Timber.d("setCityFilterFromPrefs")
        val mainActivity: MainActivity = activity as MainActivity
        if (mainActivity.prefLastCityName != null && mainActivity.prefLastCityLat != null && mainActivity.prefLastCityLng != null) {
            Timber.d("got pref location: %s", mainActivity.prefLastCityName)
            val lastCity = Location("")
            lastCity.latitude = mainActivity.prefLastCityLat!!
            lastCity.longitude = mainActivity.prefLastCityLng!!
            first = true
            setLocationText(mainActivity.prefLastCityName!!)
            setLocationFilter(lastCity, false)
        } else {
            Timber.d("No location and no saved pref of city.. prompt 'em")
            needsCityPref = true
            setLocationText("")
            view?.findViewById<Toolbar>(R.id.eventsToolbar)?.performClick()
        }
    }

    /**
     * Set the home feed location filter location setting.
     * This happens after search dialog.
     *
     * @param location
     * @param useCurrent - was it 'current'?
     */
    fun setLocationFilter(location: Location, useCurrent: Boolean = false) {
        // The Current Location label is set here only when following the device and the location
        // compares equal to userLocation. setUserLocation passes useCurrent as false, so for its
        // calls that branch never applies and useCurrent is set to false.
        Timber.d("setLocationFilter")
        homeFeedLocation = location
        this.useCurrent = useCurrent
        if (locationEnabled && useCurrent && homeFeedLocation == userLocation) {
            view?.findViewById<TextView>(R.id.locationFilterLabel)?.setText("Current Location")
        }
        updateWhenVisible = true
        updatePlaceFeed()
    }

    fun setLocationText(locationText: String) {
        this.homeFeedLocationText = locationText
        // The text is stored even without a view, so onSaveInstanceState and the search dialog
        // still see it.
        view?.findViewById<TextView>(R.id.locationFilterLabel)?.setText(this.homeFeedLocationText)
    }

    fun setTeamsFilter(allTeams: Boolean, teams: List<Team>?) {
        if (teamsFilterAll) {
            teamsFilterAll = allTeams
        } else {
            teamsFilterAll = false
        }
    }

    /**
     * Handle updates of the current user location
     */
    fun setUserLocation(location: Location?, fromPermissionRequest: Boolean = false) {
        Timber.d("setUserLocation - fromPermissionRequest: %s", fromPermissionRequest)

        if (fromPermissionRequest) {
            searchDialog?.onLocationPermissionGranted()
            return
        }

        // if the user moved more than 15 meters
        if (locationEnabled && useCurrent && userLocation != location && location != null && userLocation != null && userLocation!!.distanceTo(location) > 15) {
            Timber.d("update using user location")

            view?.findViewById<TextView>(R.id.locationFilterLabel)?.setText("Current Location")
            userLocation = location
            setLocationFilter(userLocation!!, false)
        } else {
            if (location != null) {
                Timber.d("not updating using user location")
                Timber.d("locationEnabled: %s", locationEnabled)
                Timber.d("useCurrent: %s", useCurrent)
                Timber.d("userLocation != location: %s", userLocation != location)

                userLocation = location
                // With no feed location yet, location enabled and no rows shown so far, the first
                // fix also starts the feed from the device position.
                if (homeFeedLocation == null && locationEnabled && first) {
                    useCurrent = true
                    view?.findViewById<TextView>(R.id.locationFilterLabel)?.setText("Current Location")
                    setLocationFilter(userLocation!!, false)
                }
            }
        }

    }

    /**
     * Records the user's team, recolors the toolbar, tries a search and reveals the app bar.
     * updatePlaceFeed skips the search once its first-run gate is closed and updateWhenVisible is
     * false.
     */
    fun setUserTeam(team: Team) {
        userTeam = team
        applyTeamColors(team)
        updatePlaceFeed()

        view?.findViewById<AppBarLayout>(R.id.homeFeedAppBar)?.visibility = View.VISIBLE
    }

    companion object {

        /**
         * Keys for the fragment arguments and the saved instance state.
         */
        private const val ARG_LOCATION_ENABLED = "ARG_LOCATION_ENABLED"
        private const val ARG_TEAM = "ARG_TEAM"
        private const val BUNDLE_SAVE_LOCATION_TEXT = "BUNDLE_SAVE_LOCATION_TEXT"

        /**
         * Builds a fragment without arguments, so locationEnabled and useCurrent stay false and
         * onCreate loads the team from the profile.
         */
        fun newInstance() =
                Places2Fragment()

        /**
         * Packs the location flag and the team into the arguments; a null team also leads to the
         * profile lookup in onCreate.
         */
        fun newInstance(locationEnabled: Boolean, team: Team?): Places2Fragment {
            val fragment = Places2Fragment()
            val args = Bundle()
            args.putBoolean(ARG_LOCATION_ENABLED, locationEnabled)
            args.putParcelable(ARG_TEAM, team)

            fragment.arguments = args
            return fragment
        }
    }


}
