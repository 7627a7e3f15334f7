/*
 * Runs a full-screen dialog where the user picks a team and a place (a city, or the device's
 * current location), then hands the choice to the host activity through
 * SearchDialogListener.onSave. Focusing the team field lists the signed-in user's own teams from
 * Firestore. Typing three or more characters writes a SearchTeamsRequest document under "search"
 * and lists its "res" subcollection. Focusing the location field swaps the same RecyclerView to a
 * city-only Places autocomplete adapter, and tapping a suggestion resolves it by id. Every
 * selection change goes through updateSearchActionButton, which enables the search button only
 * when a team and a location are both set.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.PlaceBufferResponse
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.android.synthetic.main.fragment_search_dialog.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsRequest
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.main.TeamResultAdapter
import tv.dorsalia.rabbletv.view.place.SearchGPlacesAdapter
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

/**
 * The result adapters call back into this fragment: SearchGPlacesAdapter through
 * onPlaceResultClicked and TeamResultAdapter through onTeamSearchResultClicked. Both adapters are
 * shown in the one "results" RecyclerView, one at a time.
 */
class SearchDialogFragment : DialogFragment(), SearchGPlacesAdapter.GPlaceAdapterListener, TeamSearchResultItem.TeamSearchResultItemListener {

    // Firebase
    private lateinit var db: FirebaseFirestore
    /**
     * Gives the signed-in user's uid, which initTeamSearch uses for the teams path and the
     * analytics user id.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Set in onViewCreated only when a context is present; citySelected and initTeamSearch read
     * it, so they rely on that having happened.
     */
    lateinit var analytics: FirebaseAnalytics

    /**
     * Lists the "res" subcollection of the latest search request. Each new request replaces it,
     * and the old one is stopped before that happens.
     */
    private var searchResultsAdapter: FirestoreRecyclerAdapter<Team, TeamSearchResultItem>? = null
    /**
     * Lists the user's own teams while the team field has focus. The first qualifying keystroke
     * stops it and sets it to null.
     */
    private var teamListAdapter: FirestoreRecyclerAdapter<Team, TeamSearchResultItem>? = null

    // Interface to parent activity
    private lateinit var listener: SearchDialogListener

    // Autocomplete data
    private lateinit var geoDataClient: GeoDataClient
    /**
     * Created in initPlaceSearch on each focus of the location field; the location watcher calls
     * it, so it is used only after that.
     */
    lateinit var searchAdapter: SearchGPlacesAdapter

    // Search result state
    private var selectedTeam: Team? = null
    /**
     * Name of the chosen city, passed to onSave together with selectedLocation.
     */
    private var selectedLocationText: String? = null
    /**
     * Coordinates of the chosen city; any edit of the location text sets it back to null, and
     * citySelected fills it again afterwards.
     */
    var selectedLocation: Location? = null
    /**
     * Filled only from the arguments, when the caller passed the current location.
     */
    private var currentLocation: Location? = null
    /**
     * True when the device location is chosen in place of a city; onSave then gets null location
     * and text.
     */
    var isSelectedCurrent: Boolean = false
    /**
     * Comes from the arguments; while false, tapping the current-location row only asks the host
     * for access.
     */
    private var locationEnabled: Boolean = false
    private var searchFlag = true
    /**
     * False until the first qualifying keystroke builds the search adapter at once; after that,
     * keystrokes go through the debounced teamSearchTask.
     */
    private var teamSearchInitialized = false
    /**
     * Kept so that initPlaceSearch can remove the watcher from the previous focus before it adds a
     * new one.
     */
    private var placeSearchWatcher: TextWatcher? = null

    /**
     * The no-argument Handler binds to the looper of the creating thread; it only schedules and
     * cancels teamSearchTask.
     */
    private val handler = Handler()

    /**
     * Registered on both Firestore adapters: when rows arrive, it hides the progress indicator and
     * scrolls the list back to its first row.
     */
    val recyclerListener: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            searchLoadingProgress?.setEnabled(false)
            searchLoadingProgress?.setVisibility(View.GONE)
            results?.scrollToPosition(0)
        }
    }

    /**
     * True while teamListAdapter (the user's own teams) is listening; teamSearchListener uses it
     * to know whether there is a list to tear down.
     */
    private var teamSearchActive: Boolean? = false

    // Set when a selection fills in a text field, so the resulting text change does not start a new search
    var selectionPending = false

    // Team search
    val teamSearchTask: Runnable = object : Runnable {
        override fun run() {
            performTeamSearch()
        }
    }

    /**
     * One fixed instance, so that initTeamSearch can remove it and then add it without ever
     * attaching two copies.
     */
    private val teamSearchListener = object : TextWatcher {
        override fun afterTextChanged(txt: Editable?) {
            // Searching needs at least three characters: "ab" only updates the clear button, while
            // "abc" starts a search.
            if (txt != null && txt.length >= 3) {
                // A typed query replaces the own-teams list, so that listener is stopped and
                // dropped first.
                if (teamSearchActive!!) {
                    teamListAdapter?.stopListening()
                    teamSearchActive = false
                    teamListAdapter = null
                }
                searchLoadingProgress?.setEnabled(true)
                searchLoadingProgress?.setVisibility(View.VISIBLE)
                // The first qualifying edit searches right away. Later edits wait for the
                // debounce.
                if (!teamSearchInitialized) {
                    val request = SearchTeamsRequest(txt.toString())
                    // document() creates a fresh auto-id document, and the request is written
                    // there without waiting for the write. The query listens on the "res"
                    // subcollection under that same id, ordered by name, so rows appear as they
                    // are written.
                    val ref = db.collection("search").document()
                    ref.set(request)
                    val query = db.collection("search")
                            .document(ref.id)
                            .collection("res")
                            .orderBy("name")
                    val options = FirestoreRecyclerOptions.Builder<Team>()
                            .setQuery(query, Team::class.java).build()
                    searchResultsAdapter = TeamResultAdapter(this@SearchDialogFragment, options)
                    results?.setAdapter(searchResultsAdapter)
                    searchResultsAdapter?.startListening()
                    searchResultsAdapter?.registerAdapterDataObserver(recyclerListener)
                    resultsLabel?.text = getString(R.string.results)
                    teamSearchInitialized = true
                } else {
                    // Debounce further typing
                    handler.removeCallbacks(teamSearchTask)
                    // Every keystroke restarts the 100 ms delay. If "abcd" and "abcde" are typed
                    // within 100 ms, only one search runs, and performTeamSearch reads the field's
                    // text at that moment.
                    handler.postDelayed(teamSearchTask, 100)
                }
            }
            // The clear button follows any non-empty text, independently of the three-character
            // rule.
            teamClearText?.visibility =
                    if (txt != null && txt.length > 0) View.VISIBLE else View.GONE
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    interface SearchDialogListener {

        /**
         * When useCurrent is true, the search button passes null for both location and
         * locationText.
         */
        fun onSave(location: Location?, locationText: String?, team: Team, useCurrent: Boolean = false)
        fun cancel()
        fun requestLocationAccess()
    }

    /**
     * isSelectedCurrent is assigned after setText(null) because that setText runs the location
     * watcher, which resets isSelectedCurrent to false and nulls selectedLocation.
     */
    private fun setCurrentLocation() {
        Timber.d("setCurrentLocation")
        locationSearchText?.hint = "Current Location"
        locationSearchText?.setText(null)
        selectedLocation = null
        isSelectedCurrent = true
        teamSearchText?.requestFocus()
        updateSearchActionButton()
    }

    /**
     * Copies the coordinates only when the place has them. The analytics event is logged for every
     * non-null place.
     */
    private fun citySelected(place: Place?) {
        if (place != null) {
            searchActionButton?.visibility = View.VISIBLE
            Timber.d("citySelected: %s", place.name)
            selectedLocationText = place.name
            selectionPending = true
            // Set before the coordinates are built, because this setText runs the location
            // watcher, which nulls selectedLocation. selectionPending, set just above, makes
            // that watcher skip a new place search.
            locationSearchText?.setText(place.name)
            selectedLocation = Location("")
            if (place.coordinates != null) {
                selectedLocation!!.setLatitude(place.coordinates!!.geo.latitude)
                selectedLocation!!.setLongitude(place.coordinates!!.geo.longitude)
                isSelectedCurrent = false
                teamSearchText?.requestFocus()
                updateSearchActionButton()
            }
            // Logs the place id and name under "place_chosen_to_search".
            val bundle = Bundle()
            bundle.putString("place_id", place.id)
            bundle.putString("place_name", place.name)
            analytics.logEvent("place_chosen_to_search", bundle)
        }
    }

    /**
     * Called by the host once access is granted, and switches the dialog to the current location.
     */
    fun onLocationPermissionGranted() {
        Timber.d("onLocationPermissionGranted")
        setCurrentLocation()
    }

    fun onLocationPermissionDenied() {
    }

    /**
     * If the context does not implement SearchDialogListener, a RuntimeException is thrown at
     * attach time, so listener is always set before any view callback uses it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is SearchDialogListener) {
            this.listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement SearchDialogListener")
        }
    }

    /**
     * With retainInstance set, the fragment object survives configuration changes, so these fields
     * are read from the arguments only once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        if (arguments != null) {
            Timber.d("setting args")
            selectedTeam = arguments!!.getParcelable(ARG_SEARCH_TEAM)
            Timber.d("selected team: %s", selectedTeam?.name)
            locationEnabled = arguments!!.getBoolean(ARG_LOCATION_ENABLED)
            Timber.d("isLocationEnabled: %s", if (locationEnabled) "TRUE" else "FALSE")
            selectedLocationText = arguments!!.getString(ARG_SEARCH_LOCATION_TEXT)
            Timber.d("selected locationText: %s", selectedLocationText)
            isSelectedCurrent = arguments!!.getBoolean(ARG_SEARCH_LOCATION_IS_CURRENT)
            // A current-location argument fills currentLocation, not selectedLocation, so it does
            // not by itself make updateSearchActionButton enable the button.
            if (isSelectedCurrent == true) {
                Timber.d("isSelectedCurrent: %s", "TRUE")
                currentLocation = Location("")
                currentLocation!!.setLatitude(arguments!!.getDouble(ARG_SEARCH_LOCATION_LAT))
                currentLocation!!.setLongitude(arguments!!.getDouble(ARG_SEARCH_LOCATION_LNG))
            } else {
                Timber.d("isSelectedCurrent: %s", "FALSE")
                // newInstance stores -1.0 for both coordinates when no location is given, so if
                // either coordinate equals -1.0, selectedLocation stays null.
                if (arguments!!.getDouble(ARG_SEARCH_LOCATION_LNG) != -1.0 && arguments!!.getDouble(ARG_SEARCH_LOCATION_LAT) != -1.0) {
                    Timber.d("selected search lat/lng")
                    selectedLocation = Location("")
                    selectedLocation!!.setLatitude(arguments!!.getDouble(ARG_SEARCH_LOCATION_LAT))
                    selectedLocation!!.setLongitude(arguments!!.getDouble(ARG_SEARCH_LOCATION_LNG))
                }
            }
        }
    }

    /**
     * Builds a plain Dialog with no title bar and a white window background, stretched to fill the
     * screen. The view from onCreateView supplies the content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rl = RelativeLayout(activity)
        rl.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        val dialog = Dialog(activity)
        // hide the default title for Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rl)
        // white dialog background
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        // make dialog take the full screen
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    /**
     * The synthetic accessors used below, such as teamSearchText, results and searchActionButton,
     * resolve against this inflated view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_dialog, container, true)
    }

    /**
     * Cancels a pending debounced search and stops both Firestore listeners before the view goes
     * away, so no callback touches views that no longer exist.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(teamSearchTask)
        teamListAdapter?.stopListening()
        searchResultsAdapter?.stopListening()
        super.onDestroyView()
    }

    /**
     * Only the first place in the response is used. A failed lookup only shows a toast and leaves
     * the selection unchanged. A result after the view is gone, or a failure after detach, is
     * dropped.
     */
    override fun onPlaceResultClicked(placeId: String?) {
        Timber.d("onPlaceResultClicked: %s", placeId)
        if (placeId != null) {
            Timber.d("getPlaceById: %s", placeId)
            geoDataClient.getPlaceById(placeId)
                    .addOnSuccessListener(object : OnSuccessListener<PlaceBufferResponse> {
                        override fun onSuccess(placeBufferResponse: PlaceBufferResponse?) {
                            if (placeBufferResponse != null && placeBufferResponse.count > 0 && view != null) {
                                Timber.d("got city")
                                val place = placeBufferResponse.get(0)
                                citySelected(Place(place))
                            }
                        }
                    }).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            Toast.makeText(activity ?: return,
                                    "There was an error finding this place. Check your network..", Toast.LENGTH_SHORT)
                                    .show()
                        }
                    })
            // The button is shown right away, before the lookup finishes. Whether it is enabled is
            // still decided by updateSearchActionButton.
            searchActionButton?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * The team watcher is removed before the delayed setText of the team name, so filling in the
     * name does not start another search. Moving focus to the location field runs initPlaceSearch
     * through that field's focus listener.
     */
    override fun onTeamSearchResultClicked(team: Team) {
        Timber.d("onTeamSearchResultClicked: %s", team.name)
        selectedTeam = team
        selectionPending = true
        updateSearchActionButton()
        teamSearchText?.removeTextChangedListener(teamSearchListener)
        searchLoadingProgress?.setVisibility(View.GONE)
        resultsLabel?.setVisibility(View.GONE)
        searchActionButton?.setVisibility(View.VISIBLE)
        locationSearchText?.requestFocus()
        teamSearchText?.postDelayed(object : Runnable {
            override fun run() {
                teamSearchText?.setText(team.name)
            }
        }, 200)
    }

    /**
     * Runs on every focus of the location field. It switches the shared list to a new city-only
     * autocomplete adapter; if a city is already chosen, the bounds are a single point at its
     * coordinates.
     */
    private fun initPlaceSearch() {
        val typeFilter = AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build()
        var bounds: LatLngBounds? = null
        if (selectedLocation != null)
            bounds = LatLngBounds.Builder().include(LatLng(selectedLocation!!.latitude,
                    selectedLocation!!.longitude)).build()

        resultsLabel?.visibility = View.GONE
        // Detaches the team adapter before the places adapter takes over the list.
        results?.adapter = null
        currentLocationResult?.visibility = View.VISIBLE
        resultsLabel?.visibility = View.GONE
        searchAdapter = SearchGPlacesAdapter(activity as Context, geoDataClient, bounds, typeFilter, this)
        results?.setLayoutManager(LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false))
        results?.setAdapter(searchAdapter)
        // The watcher of an earlier focus is replaced, so each edit runs one watcher.
        locationSearchText?.removeTextChangedListener(placeSearchWatcher)
        locationSearchText
                ?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        locationClearText
                                ?.setVisibility(if (locationSearchText?.text != null && locationSearchText?.text!!.length > 0)
                                    View.VISIBLE
                                else
                                    View.GONE
                                )
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    // Any edit invalidates the chosen location. For example, citySelected sets
                    // selectionPending and then setText(place.name): this runs, nulls
                    // selectedLocation, clears the flag and returns without searching, and
                    // citySelected then sets the coordinates again.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        selectedLocation = null
                        isSelectedCurrent = false
                        updateSearchActionButton()
                        if (selectionPending) {
                            updateSearchActionButton()
                            selectionPending = false
                            searchFlag = false
                            return
                        }

                        // Empty text, as after the clear button, sends no autocomplete query.
                        if (s.length > 0) {
                            searchAdapter.search(s.toString())
                        }
                    }
                }.also { placeSearchWatcher = it })
    }

    /**
     * Runs on every focus of the team field. When a user is signed in, it lists documents from
     * "profiles/<uid>/teams", stopping any earlier own-teams adapter before replacing it. Whether
     * or not anyone is signed in, the team watcher is re-attached exactly once, which also
     * restores it after onTeamSearchResultClicked removed it.
     */
    private fun initTeamSearch() {
        Timber.d("initTeamSearch")
        if (auth.currentUser != null) {
            analytics.setUserId(auth.currentUser?.uid)
            searchLoadingProgress?.setEnabled(true)
            searchLoadingProgress?.setVisibility(View.VISIBLE)
            val path = String.format("profiles/%s/teams", auth.currentUser?.uid!!)
            val query = db.collection(path)
            val options = FirestoreRecyclerOptions.Builder<Team>()
                    .setQuery(query, Team::class.java).build()
            currentLocationResult?.visibility = View.GONE
            resultsLabel?.visibility = View.VISIBLE
            results?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
            teamListAdapter?.stopListening()
            teamListAdapter = TeamResultAdapter(this@SearchDialogFragment, options)
            results?.setAdapter(teamListAdapter)
            teamListAdapter?.startListening()
            teamSearchActive = true
            teamListAdapter?.registerAdapterDataObserver(recyclerListener)
        }
        teamSearchText?.removeTextChangedListener(teamSearchListener)
        teamSearchText?.addTextChangedListener(teamSearchListener)
    }

    /**
     * db, auth and analytics are set before anything below can use them. Both fields are filled
     * from the saved selection before their text watchers are attached, so that restored text
     * neither starts a search nor clears selectedLocation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DorsaliaApp.dagger.inject(this)
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
        if (context != null) {
            analytics = FirebaseAnalytics.getInstance(context!!)
        }

        if (selectedTeam != null) {
            teamSearchText?.setText(selectedTeam?.name)
        }

        Timber.d("isLocationEnabled: %s", locationEnabled)
        Timber.d("isSelectedCurrent: %s", isSelectedCurrent)
        if (locationEnabled && isSelectedCurrent) {
            locationSearchText?.hint = "Current Location"
        } else {
            locationSearchText?.hint = "Find a city"

            // The literal "Current Location" is never put back as text; that case is shown only
            // through the hint.
            if (selectedLocationText != null && !selectedLocationText.equals("Current Location")) {
                locationSearchText?.setText(selectedLocationText)
            }
        }

        // Showing the keyboard is posted so that it runs after the focus change has finished, and
        // then the list switches to city autocomplete.
        locationSearchText?.setOnFocusChangeListener { v, hasFocus ->
            searchFlag = true
            if (hasFocus) {
                locationSearchText
                        ?.post(object : Runnable {
                            override fun run() {
                                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                                imm?.showSoftInput(locationSearchText,
                                        InputMethodManager.SHOW_IMPLICIT)
                            }
                        })
                initPlaceSearch()
            }
        }

        teamSearchText?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                teamSearchText.post(object : Runnable {
                    override fun run() {
                        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.showSoftInput(teamSearchText,
                                InputMethodManager.SHOW_IMPLICIT)
                    }
                })
                initTeamSearch()
            }
        }

        // Setting empty text runs the team watcher only far enough to hide the clear button.
        // Clearing selectedTeam disables the search button.
        teamClearText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                teamSearchText?.setText("")
                teamSearchText?.requestFocus()
                selectedTeam = null
                updateSearchActionButton()
            }
        })

        // Setting empty text runs the location watcher, which nulls the location and current flag
        // but sends no query because the text is empty.
        locationClearText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                locationSearchText?.hint = "Enter a city"
                locationSearchText?.setText("")
                locationSearchText?.requestFocus()
                selectedLocation = null
                updateSearchActionButton()
            }
        })

        searchClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener.cancel()
            }
        })

        // Enlarge the close button's touch area
        val closeButton = searchClose
        if (closeButton != null && closeButton.parent != null) {
            val parent = closeButton.parent as View
            parent.post(object : Runnable {
                override fun run() {
                    val rect = Rect()
                    val padding = UIUtils.dpToPx(context, 8)
                    searchClose?.getHitRect(rect)
                    rect.top -= padding
                    rect.left -= padding
                    rect.bottom += padding
                    rect.right += padding
                    parent.touchDelegate = TouchDelegate(rect, searchClose)
                }
            })
        }

        if (activity != null) {
            // Only set when an activity is present; initPlaceSearch and onPlaceResultClicked use
            // this lateinit client.
            geoDataClient = Places.getGeoDataClient(activity!!, null)
        }
        searchActionButton?.text = getString(R.string.search_action_text)
        // The button is enabled only while selectedTeam is non-null, which is what the !! below
        // depends on.
        searchActionButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isSelectedCurrent) {
                    listener.onSave(null, null, selectedTeam!!, isSelectedCurrent)
                } else {
                    listener.onSave(selectedLocation, selectedLocationText, selectedTeam!!, isSelectedCurrent)
                }
            }
        })

        // Without location access, the row only asks the host, which later calls
        // onLocationPermissionGranted. If no team is chosen yet, focus goes to the team field and
        // the team list is loaded.
        currentLocationResult
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (!locationEnabled) {
                            listener.requestLocationAccess()
                            return
                        }
                        if (selectedTeam == null) {
                            teamSearchText?.requestFocus()
                            initTeamSearch()
                        }
                        setCurrentLocation()
                        searchActionButton?.setVisibility(View.VISIBLE)
                    }
                })

        // Through the team field's focus listener, this initial focus shows the keyboard and loads
        // the user's teams.
        teamSearchText?.requestFocus()

        locationClearText
                ?.setVisibility(if (locationSearchText?.text != null && locationSearchText?.text!!.length > 0)
                    View.VISIBLE
                else
                    View.GONE
                )

        updateSearchActionButton()
    }

    /**
     * Runs 100 ms after the last qualifying keystroke. A pending selection consumes this run
     * without searching. Otherwise the previous search adapter is stopped and unhooked, and a new
     * request document and adapter replace it, ordered by "_sort".
     */
    fun performTeamSearch() {
        if (selectionPending) {
            selectionPending = false
            searchLoadingProgress?.setEnabled(false)
            searchLoadingProgress?.setVisibility(View.GONE)
            return
        }
        Timber.d("performSearch")
        searchLoadingProgress?.setEnabled(true)
        searchLoadingProgress?.setVisibility(View.VISIBLE)
        // Together these tests amount to: a null field or fewer than three characters cancels the
        // search.
        if (teamSearchText?.text == null ||
                teamSearchText?.text?.length == 0 ||
                teamSearchText.text!!.length < 3) {
            searchLoadingProgress?.setEnabled(false)
            searchLoadingProgress?.setVisibility(View.GONE)
            return
        }
        searchResultsAdapter?.stopListening()
        searchResultsAdapter?.unregisterAdapterDataObserver(recyclerListener)
        val request = SearchTeamsRequest(teamSearchText.text.toString())
        val ref = db.collection("search").document()
        ref.set(request)
        val query = db.collection("search")
                .document(ref.id)
                .collection("res")
                .orderBy("_sort")
        val options = FirestoreRecyclerOptions.Builder<Team>()
                .setQuery(query, Team::class.java).build()
        searchResultsAdapter = TeamResultAdapter(this@SearchDialogFragment, options)
        results?.setAdapter(searchResultsAdapter)
        searchResultsAdapter?.startListening()
        searchResultsAdapter?.registerAdapterDataObserver(recyclerListener)

        // The progress indicator is hidden as soon as listening starts, without waiting for
        // results.
        searchLoadingProgress?.setEnabled(false)
        searchLoadingProgress?.setVisibility(View.GONE)
        resultsLabel?.visibility = View.GONE
    }

    /**
     * The rule is a team AND (a city OR the current location). For example, with a team chosen,
     * selectedLocation null and isSelectedCurrent false, the button is disabled and drawn at alpha
     * 0.25.
     */
    private fun updateSearchActionButton() {
        Timber.d("validate.selectedTeam != null && (selectedLocation != null || isSelectedCurrent): %s",
                selectedTeam != null && (selectedLocation != null || isSelectedCurrent))
        Timber.d("validate.selectedTeam != null: %s", selectedTeam != null)
        Timber.d("validate.selectedLocation != null: %s", selectedLocation != null)
        Timber.d("validate.isSelectedCurrent: %s", isSelectedCurrent)
        if (selectedTeam != null && (selectedLocation != null || isSelectedCurrent)) {
            searchActionButton.setEnabled(true)
            searchActionButton.setAlpha(1f)
        } else {
            searchActionButton.setEnabled(false)
            searchActionButton.setAlpha(0.25f)
        }
    }

    /**
     * These are the argument keys written by newInstance and read back in onCreate.
     */
    companion object {

        private const val ARG_LOCATION_ENABLED = "ARG_LOCATION_ENABLED"
        private const val ARG_SEARCH_LOCATION_IS_CURRENT = "ARG_SEARCH_LOCATION_IS_CURRENT"
        private const val ARG_SEARCH_LOCATION_LAT = "ARG_SEARCH_LOCATION_LAT"
        private const val ARG_SEARCH_LOCATION_LNG = "ARG_SEARCH_LOCATION_LNG"
        private const val ARG_SEARCH_LOCATION_TEXT = "ARG_SEARCH_LOCATION_TEXT"
        private const val ARG_SEARCH_TEAM = "ARG_SEARCH_TEAM"

        /**
         * Packs the starting state into arguments. A null location is stored as -1.0 for both
         * coordinates, and onCreate treats that as no chosen city.
         */
        fun newInstance(locationEnabled: Boolean, isSelectedCurrent: Boolean, team: Team?, locationText: String?,
                        location: Location?): SearchDialogFragment {
            val args = Bundle()
            val fragment = SearchDialogFragment()
            args.putBoolean(ARG_LOCATION_ENABLED, locationEnabled)
            args.putBoolean(ARG_SEARCH_LOCATION_IS_CURRENT, isSelectedCurrent)
            args.putString(ARG_SEARCH_LOCATION_TEXT, locationText)
            args.putParcelable(ARG_SEARCH_TEAM, team)

            if (location != null) {
                args.putDouble(ARG_SEARCH_LOCATION_LAT, location.getLatitude())
                args.putDouble(ARG_SEARCH_LOCATION_LNG, location.getLongitude())
            } else {
                args.putDouble(ARG_SEARCH_LOCATION_LAT, -1.0)
                args.putDouble(ARG_SEARCH_LOCATION_LNG, -1.0)
            }

            fragment.arguments = args

            return fragment
        }
    }
}
