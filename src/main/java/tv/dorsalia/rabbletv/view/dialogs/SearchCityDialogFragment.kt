/*
 * Full-screen dialog for choosing where to search: the device's current location, everywhere, or a
 * city found through Places autocomplete. newInstance packs the starting state into arguments, and
 * onCreate unpacks it into fields. onViewCreated wires the views, creates geoDataClient and then
 * calls setupCitySearch, which builds the results adapter and the text watcher that feeds typed
 * text to it. Tapping a result looks the place up by id, and citySelected reports it through
 * onSave. The host activity must implement SearchCityDialogListener, which receives every choice
 * and handles keyboard, close and permission requests.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatEditText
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.place.SearchGPlacesAdapter

class SearchCityDialogFragment : DialogFragment(), SearchGPlacesAdapter.GPlaceAdapterListener {

    /**
     * Exposed through recyclerListener; when rows are inserted it hides the loading spinner and
     * scrolls the list back to the first row, so fresh results show from the top.
     */
    private val recyclerObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            if (view != null) {
                view!!.findViewById<ProgressBar?>(R.id.citySearchLoadingProgress)?.isEnabled = false
                view!!.findViewById<ProgressBar?>(R.id.citySearchLoadingProgress)?.visibility = View.GONE
                view!!.findViewById<RecyclerView?>(R.id.cityResults)?.scrollToPosition(0)
            }
        }
    }

    private lateinit var firestore: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Set in onViewCreated only when a context is present; citySelected logs to it.
     */
    lateinit var analytics: FirebaseAnalytics
    /**
     * The host activity, assigned in onAttach; each choice and keyboard request goes through it.
     */
    private lateinit var listener: SearchCityDialogListener
    /**
     * Must be created in onViewCreated before setupCitySearch and onPlaceResultClicked use it.
     */
    private lateinit var geoDataClient: GeoDataClient

    /**
     * Label of the chosen place; it starts from the arguments and is replaced when a city is
     * picked.
     */
    var locationText: String? = null
    /**
     * Coordinates of the searched city; null means no specific city, as with current location,
     * everywhere, or text being edited.
     */
    private var selectedLocation: Location? = null
    private var currentLocation: Location? = null
    /**
     * True when current location is the active choice; it decides the initial hint in
     * onViewCreated.
     */
    private var isSelectedCurrent = false
    private var locationEnabled = false
    /**
     * When true the "everywhere" row is hidden.
     */
    private var isNearbySelected: Boolean = false
    private var searchFlag: Boolean = true
    /**
     * Set just before citySelected writes the place name into the field, so the watcher treats
     * that edit as programmatic and does not search again.
     */
    var placeSelected = false
    /**
     * Kept so setupCitySearch can detach the previous watcher before adding a new one.
     */
    private var cityWatcher: TextWatcher? = null
    lateinit var searchAdapter: SearchGPlacesAdapter
    val recyclerListener: RecyclerView.AdapterDataObserver
        get() = recyclerObserver

    /**
     * Clears the field and reports CURRENT mode with a null Location and the label "Current".
     * isSelectedCurrent is set after setText because the watcher's onTextChanged resets it to
     * false.
     */
    private fun selectCurrentLocation() {
        Timber.d("setCurrentLocation")
        view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.hint = "Current Location"
        view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.setText(null)
        selectedLocation = null
        isSelectedCurrent = true

        this.listener.onSave(selectedLocation, "Current", DorsaliaLocation.LocationMode.CURRENT)

    }

    /**
     * This is where the city is saved
     */
    private fun citySelected(place: Place?) {
        // A null place only hides the keyboard and reports nothing.
        place?.let {
            view?.findViewById<TextView?>(R.id.citySearchActionButton)?.visibility = View.VISIBLE
            Timber.d("citySelected: %s", it.name)
            locationText = it.name
            placeSelected = true
            view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.setText(it.name)
            // Assigned after setText on purpose: the watcher's onTextChanged nulls
            // selectedLocation, so building it earlier would lose it.
            selectedLocation = Location("")
            if (it.coordinates != null) {
                selectedLocation!!.latitude = it.coordinates!!.geo.latitude
                selectedLocation!!.longitude = it.coordinates!!.geo.longitude
                isSelectedCurrent = false
            }
            // Reports SEARCH mode. If the place has no coordinates, the Location still goes out
            // with its default latitude and longitude.
            this.listener.onSave(selectedLocation, locationText, DorsaliaLocation.LocationMode.SEARCH)
            val bundle = Bundle()
            bundle.putString("place_id", it.id)
            bundle.putString("place_name", it.name)
            analytics.logEvent("place_chosen_to_search", bundle)
        }
        hideKeyboard()
    }

    /**
     * Reports ALL mode with a null Location and the label "All", after clearing the field the same
     * way selectCurrentLocation does.
     */
    private fun setEverywhereLocation() {
        Timber.d("setCurrentLocation")
        view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.hint = "ALL"
        view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.setText(null)
        selectedLocation = null
        isSelectedCurrent = false

        this.listener.onSave(selectedLocation, "All", DorsaliaLocation.LocationMode.ALL)

    }

    /**
     * Rebuilds the adapter and watcher each time it runs. It runs at the end of onViewCreated and
     * again whenever the field gains focus, so it must not stack watchers.
     */
    private fun setupCitySearch() {
        // Create a search filter
        val citySearchFilter = AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build()

        // When a city is already chosen, this is a bounds holding just that one point, passed to
        // the adapter; otherwise it stays null.
        var bounds: LatLngBounds? = null
        selectedLocation?.let {
            bounds = LatLngBounds.Builder()
                    .include(LatLng(it.latitude, it.longitude))
                    .build()
        }

        // Remove the adapter if it is already set
        view?.findViewById<RecyclerView?>(R.id.cityResults)?.adapter = null
        view?.findViewById<TextView?>(R.id.resultsLabel)?.visibility = View.GONE

        // The fragment is the adapter's listener, so tapping a row calls onPlaceResultClicked.
        searchAdapter = SearchGPlacesAdapter(activity as Context, geoDataClient, bounds, citySearchFilter, this@SearchCityDialogFragment)
        view?.findViewById<RecyclerView?>(R.id.cityResults)?.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView?>(R.id.cityResults)?.adapter = searchAdapter
        // The watcher of an earlier run is replaced, so each edit runs one watcher.
        view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.removeTextChangedListener(cityWatcher)
        view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // The clear button shows only while the field holds at least one
                        // character, the same rule used once in onViewCreated.
                        view?.findViewById<Button?>(R.id.locationClearText)?.visibility = if (view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.text != null && view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.text?.length!! > 0) View.VISIBLE else View.GONE
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                                   after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                               count: Int) {
                        // Any edit drops the selected city and the current-location choice until a
                        // new one is picked.
                        selectedLocation = null
                        isSelectedCurrent = false
                        // A programmatic setText from citySelected arrives with placeSelected
                        // true: the flag is consumed and no search runs. Otherwise non-empty text
                        // is searched, and clearing the field (length 0) starts no search.
                        if (placeSelected) {
                            placeSelected = false
                            searchFlag = false
                        } else if (s.isNotEmpty()) {
                            searchAdapter.search(s.toString())
                        }
                    }
                }.also { cityWatcher = it })
    }

    /**
     * The host hides the keyboard; the fragment does not call InputMethodManager for this itself.
     */
    fun hideKeyboard() {
        listener.hideKeyboardNow()
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * SearchCityDialogListener, so listener is set before any view callback.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is SearchCityDialogListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement SearchCityDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance is kept across configuration changes, so the fields read here survive
        // rotation.
        this.retainInstance = true

        // Without arguments every field keeps its default: no location, not current, location
        // disabled.
        if (this.arguments != null) {
            Timber.d("setting args")
            locationEnabled = arguments!!.getBoolean(ARG_LOCATION_ENABLED)
            isNearbySelected = arguments!!.getBoolean(ARG_SEARCH_LOCATION_IS_NEARBY)
            Timber.d("isLocationEnabled: %s", if (locationEnabled) "TRUE" else "FALSE")

            locationText = arguments!!.getString(ARG_SEARCH_LOCATION_TEXT)
            Timber.d("selected locationText: %s", locationText)

            isSelectedCurrent = arguments!!.getBoolean(ARG_SEARCH_LOCATION_IS_CURRENT)

            // A current-location choice stores its coordinates in currentLocation, not
            // selectedLocation, so they do not bound the city search.
            if (isSelectedCurrent) {
                Timber.d("isSelectedCurrent: %s", "TRUE")
                currentLocation = Location("")
                currentLocation?.latitude = arguments!!.getDouble(ARG_SEARCH_LOCATION_LAT)
                currentLocation?.longitude = arguments!!.getDouble(ARG_SEARCH_LOCATION_LNG)
            } else {
                Timber.d("isSelectedCurrent: %s", "FALSE")
                // -1.0 is the marker newInstance writes for "no location". For example,
                // newInstance with a null location puts -1.0 in both keys, and selectedLocation
                // stays null.
                if (arguments!!.getDouble(ARG_SEARCH_LOCATION_LNG) != -1.0 &&
                        arguments!!.getDouble(ARG_SEARCH_LOCATION_LAT) != -1.0) {
                    Timber.d("selected search lat/lng")
                    selectedLocation = Location("")
                    selectedLocation?.latitude = arguments!!.getDouble(ARG_SEARCH_LOCATION_LAT)
                    selectedLocation?.longitude = arguments!!.getDouble(ARG_SEARCH_LOCATION_LNG)
                }
            }
        }
    }

    /**
     * Builds a title-less dialog on a full-screen RelativeLayout with a white window background.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mainLayout = RelativeLayout(activity)
        mainLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Custom dialog without a title bar
        val noActionbarDialog = object : Dialog(activity!!, theme) {

            // Back is sent to the activity instead of dismissing the dialog directly, so the host
            // decides what closing means.
            override fun onBackPressed() {
                activity?.onBackPressed()
            }

        }
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        noActionbarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        noActionbarDialog.setContentView(mainLayout)

        // White window background, filling the screen
        noActionbarDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Sizing the window after setContentView makes the dialog fill the screen instead of
        // wrapping its content.
        noActionbarDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return noActionbarDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_city_dialog, container, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onLocationPermissionDenied() {

    }

    /**
     * Called by the host once access is granted, completing the tap on the current-location row.
     */
    fun onLocationPermissionGranted() {
        Timber.d("onLocationPermissionGranted")
        selectCurrentLocation()
    }

    /**
     * Hides the keyboard and shows the action button right away, while the place lookup is
     * asynchronous; citySelected runs later in the success callback, only if the response holds at
     * least one place.
     */
    override fun onPlaceResultClicked(placeId: String?) {
        Timber.d("onPlaceResultClicked: %s", placeId)

        placeId?.let {
            Timber.d("getPlaceById: %s", it)

            // Look up the place and select it
            geoDataClient.getPlaceById(it)
                    .addOnSuccessListener { response -> // response.get(0) is the place
                        response?.let {
                            if (it.count > 0) {
                                Timber.d("got city")
                                citySelected(Place(it.get(0)))
                            }
                        }
                    }
                    .addOnFailureListener { _ ->
                        Toast.makeText(activity ?: return@addOnFailureListener, "There was an error finding this place. Check your network..", Toast.LENGTH_SHORT).show()
                    }

            view?.findViewById<TextView?>(R.id.citySearchActionButton)?.visibility = View.VISIBLE

        }
        hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DorsaliaApp.dagger.inject(this)

        this.firestore = FirebaseFirestore.getInstance()
        this.auth = FirebaseAuth.getInstance()

        context?.let {
            analytics = FirebaseAnalytics.getInstance(it)
        }

        Timber.d("isLocationEnabled: %s", locationEnabled)
        Timber.d("isSelectedCurrent: %s", isSelectedCurrent)

        // The "Current Location" hint is used only when location is enabled and current was the
        // stored choice; otherwise the stored label is restored as text unless it is that literal
        // phrase.
        if (locationEnabled && isSelectedCurrent) {
            this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.hint = "Current Location"
        } else {
            this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.hint = "Find a city"
            locationText?.let {
                if (it != "Current Location") {
                    this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.setText(it)
                }
            }
        }

        // Searching everywhere is not offered while nearby is selected.
        if (isNearbySelected) {
            this.view?.findViewById<LinearLayout?>(R.id.cityEverywhereLocationResult)?.visibility = View.GONE
        } else {
            this.view?.findViewById<LinearLayout?>(R.id.cityEverywhereLocationResult)?.visibility = View.VISIBLE
        }

        // Each time the field gains focus the keyboard is shown and the search is rebuilt. The
        // post defers showSoftInput until the view is attached and focused.
        this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.setOnFocusChangeListener { _, hasFocus ->
            searchFlag = true

            if (hasFocus) {
                // Open keyboard right away
                this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.post(Runnable {
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                    if (imm != null) {
                        (imm as InputMethodManager).showSoftInput(this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText), InputMethodManager.SHOW_IMPLICIT)
                    }
                })
                setupCitySearch()
            }
        }

        // Emptying the text also runs the watcher, which clears selectedLocation too. Focus is
        // requested again so typing can continue.
        this.view?.findViewById<Button?>(R.id.locationClearText)?.setOnClickListener {
            this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.hint = "Enter a city"
            this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.setText("")
            this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.requestFocus()
            selectedLocation = null
        }

        this.view?.findViewById<ImageView?>(R.id.citySearchClose)?.setOnClickListener {
            listener.closeCitySearch()
        }

        // The parent's hit rect is read inside post so layout has run and the bounds are real. The
        // close icon's touch area then grows by the extension on every side; a 24 by 24 pixel icon
        // with an extension of 16 becomes 56 by 56.
        if (this.view?.findViewById<ImageView?>(R.id.citySearchClose)?.parent != null) {
            val parent = this.view?.findViewById<ImageView?>(R.id.citySearchClose)?.parent as View
            parent.post {
                // Bigger area for touch target
                val touchArea = Rect()
                val touchAreaExtension = UIUtils.dpToPx(context, 8)
                this.view?.findViewById<ImageView?>(R.id.citySearchClose)?.getHitRect(touchArea)
                touchArea.top -= touchAreaExtension
                touchArea.left -= touchAreaExtension
                touchArea.bottom += touchAreaExtension
                touchArea.right += touchAreaExtension
                parent.touchDelegate = TouchDelegate(touchArea,
                        this.view?.findViewById<ImageView?>(R.id.citySearchClose))
            }
        }

        // This must come before setupCitySearch below, which passes geoDataClient to the adapter.
        if (activity != null) {
            geoDataClient = Places.getGeoDataClient(activity!!, null)
        }

        // With location disabled the host is asked for access, and it later calls
        // onLocationPermissionGranted.
        this.view?.findViewById<LinearLayout?>(R.id.currentLocationResult)?.setOnClickListener {
            if (locationEnabled)
                selectCurrentLocation()
            else
                listener.requestLocationAccess()

            hideKeyboard()
        }

        this.view?.findViewById<LinearLayout?>(R.id.cityEverywhereLocationResult)?.setOnClickListener {
            setEverywhereLocation()
            hideKeyboard()
        }

        // Sets the clear button's initial visibility for text restored above, since the watcher
        // only reacts to later edits.
        this.view?.findViewById<Button?>(R.id.locationClearText)?.visibility = if (this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.text != null && this.view?.findViewById<AppCompatEditText?>(R.id.locationSearchText)?.text?.length!! > 0) View.VISIBLE else View.GONE

        // Runs after geoDataClient exists. requestFocus in toggleKeyboard can fire the focus
        // listener and call setupCitySearch again, which is why old watchers are removed.
        this@SearchCityDialogFragment.setupCitySearch()

        // Toggle open keyboard immediately
        val location = this.view!!.findViewById<AppCompatEditText>(R.id.locationSearchText)
        toggleKeyboard(location)
    }

    companion object {
        private val ARG_LOCATION_ENABLED =
                "ARG_LOCATION_ENABLED"
        private val ARG_SEARCH_LOCATION_LAT =
                "ARG_SEARCH_LOCATION_LAT"
        private val ARG_SEARCH_LOCATION_LNG =
                "ARG_SEARCH_LOCATION_LNG"
        private val ARG_SEARCH_LOCATION_TEXT =
                "ARG_SEARCH_LOCATION_TEXT"
        private val ARG_SEARCH_LOCATION_IS_CURRENT =
                "ARG_SEARCH_LOCATION_IS_CURRENT"
        private val ARG_SEARCH_LOCATION_IS_NEARBY =
                "ARG_SEARCH_LOCATION_IS_NEARBY"

        /**
         * Use this to create the dialog so onCreate finds its arguments. A null location is
         * written as -1.0 for both latitude and longitude.
         */
        fun newInstance(locationEnabled: Boolean, isCurrent: Boolean, locationText: String?, location: Location?, isNearbySelected: Boolean): SearchCityDialogFragment {
            val fragment = SearchCityDialogFragment()
            val args = Bundle()
            args.putBoolean(ARG_LOCATION_ENABLED, locationEnabled)
            args.putBoolean(ARG_SEARCH_LOCATION_IS_CURRENT, isCurrent)
            args.putBoolean(ARG_SEARCH_LOCATION_IS_NEARBY, isNearbySelected)
            args.putString(ARG_SEARCH_LOCATION_TEXT, locationText)
            if (location != null) {
                args.putDouble(ARG_SEARCH_LOCATION_LAT, location.latitude)
                args.putDouble(ARG_SEARCH_LOCATION_LNG, location.longitude)
            } else {
                args.putDouble(ARG_SEARCH_LOCATION_LAT, -1.0)
                args.putDouble(ARG_SEARCH_LOCATION_LNG, -1.0)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Contract the host activity must implement. onSave gets a null Location for CURRENT and ALL
     * modes and the city's coordinates for SEARCH.
     */
    interface SearchCityDialogListener {
        fun requestLocationAccess()
        fun onSave(city: Location?, formattedCity: String?, locationMode: DorsaliaLocation.LocationMode)
        fun closeCitySearch()
        fun hideKeyboardNow()
    }

    /**
     * Focuses the view first so the soft input toggles for this field; if the input service is not
     * available, only the focus changes.
     */
    fun toggleKeyboard(v: View) {
        val manager = v.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        v.requestFocus()
        manager?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
