/*
 * Hosts the app's main screen: three pager pages (home, watch party, nearby places), switched only
 * through the bottom navigation listener. It also keeps one location selection and one selected
 * team. The location selection is a mode, a Location and a label, and it comes from the launch
 * extra, the stored prefs, the city dialog or fused location fixes. The team comes from the user's
 * Firestore profile or from team dialogs and links. Changes to either reach the watch party and
 * nearby pages directly or through updateFeedsIfNecessary. Bookmarks and place links are resolved
 * against Firestore here, and anonymous users go through LoginActivity with the pending bookmark
 * retried on return.
 */
package tv.dorsalia.rabbletv.view.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.TouchDelegate
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.eftimoff.viewpagertransformers.DefaultTransformer
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.android.synthetic.main.activity_nav.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.DorsaliaPrefs
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.controls.FragmentListPagerAdapter
import tv.dorsalia.rabbletv.view.dialogs.SearchCityDialogFragment
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamDialogFragment
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamsDialogFragment
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.onboarding.SearchPlaceFragment
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.view.profile.ProfileActivity

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements the Play services connection and location callbacks plus the listener interfaces of
 * the dialogs and pages it shows, so their events come back to this one activity.
 */
class NavActivity : AppCompatActivity(),
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        SearchCityDialogFragment.SearchCityDialogListener,
        SearchTeamDialogFragment.SearchTeamDialogListener,
        SearchTeamsDialogFragment.SearchTeamsListener,
        EventsFragment.EventsListener,
        HomeFragment.HomeListener,
        LeagueFragment.OnLeagueListener,
        PlaceListListener,
        SearchPlaceFragment.SearchPlaceFragmentListener {

    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth

    private lateinit var db: FirebaseFirestore

    /**
     * Page references handed to the pager adapter in onCreate and swapped for the fragment
     * manager's restored instances when the activity is recreated.
     */
    private var homeFragment: HomeFragment? = null
    private var watchPartyFragment: WatchPartyFragment? = null
    private var nearbyFragment: NearbyPlacesFragment? = null
    private var eventsFragment: EventsFragment? = null
    /**
     * Each dialog field is non-null while its dialog is open. The open paths check for null so
     * repeated taps never stack a second copy, and every close path sets the field back to null so
     * the next tap can open a fresh one.
     */
    private var searchTeamDialog: SearchTeamDialogFragment? = null
    private var searchCityDialog: SearchCityDialogFragment? = null
    private var leagueFragment: LeagueFragment? = null
    private var searchTeamsDialog: SearchTeamsDialogFragment? = null
    private var searchPlaceFragment: SearchPlaceFragment? = null

    /**
     * Readable through the listener interfaces, written only here. ALL means no location filter:
     * initLocation pairs it with a null currentLocation and the label "All".
     */
    override var locationMode: DorsaliaLocation.LocationMode = DorsaliaLocation.LocationMode.ALL
        private set
    /**
     * Previous selection, captured by onSave before a new one is applied. It is restored when
     * location permission is denied, and reused when the Nearby tab is opened while the mode is
     * ALL.
     */
    private var lastLocationMode = DorsaliaLocation.LocationMode.ALL

    private var lastLocation: Location? = null
    private var lastLocationText: String? = "All"
    /**
     * currentLocation is what the feeds are filtered by. userLocation is the latest fused fix,
     * stored in every mode but copied into currentLocation only in CURRENT mode.
     */
    private var currentLocation: Location? = null
    private var userLocation: Location? = null
    /**
     * Label shown in the toolbar's location chip and passed to the city dialog.
     */
    private var locationText: String? = null

    private var prefs: DorsaliaPrefs? = null
    override var userProfile: Profile? = null
        private set
    /**
     * fetchedTeam is the last team read from the profile's selectedTeamId. selectedTeam drives the
     * watch party feed, the team search box and the toolbar color.
     */
    private var fetchedTeam: Team? = null
    private var selectedTeam: Team? = null
    /**
     * Launch location taken from the intent extra or, failing that, the prefs; it may stay null.
     */
    private var startLocation: DorsaliaLocation? = null

    private var pagerAdapter: FragmentListPagerAdapter? = null
    /**
     * Last checked bottom navigation item, unchecked by the page listener before it checks the
     * newly selected one.
     */
    var prevMenuItem: MenuItem? = null
    /**
     * -1 means no toolbar transition has run yet, so the first fade always starts from black.
     */
    private var lastToolbarPos = -1

    /**
     * Callers use ordinal, which equals position for every constant, so the constant order must
     * match both the order pages are added to the adapter and the bottom navigation menu order.
     */
    enum class NAV(val position: Int) {
        YOU(0),
        WATCH_PARTY(1),
        NEARBY(2)
    }

    /**
     * Null until connectGoogleApi runs. The location paths use that null to decide between
     * building a client and only requesting updates again.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * While true, the next fix in CURRENT mode is applied whatever its distance from the previous
     * one; it is set whenever updates are (re)started.
     */
    var firstLocation = true
    /**
     * True until the watch party page has received team and location together once; see
     * updateFeedsIfNecessary.
     */
    private var onInit = true

    /**
     * Place the user tried to bookmark while anonymous, held across the login round trip together
     * with its list position.
     */
    var bookmarkPlace: Place? = null
    var bookmarkPlacePosition: Int? = null

    /**
     * Passed to the pages' onPlaceBookmarked so they can tell a bookmark finished after a login
     * from a direct one; reset after each successful write.
     */
    var bookmarkFromLogin = false

    /**
     * Order matters here: prefs must exist before the startLocation fallback, and the pages must
     * exist before initLocation pushes a location into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav)
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        prefs = DorsaliaPrefs(this)

        // The extra wins over the stored prefs. If both are null, initLocation falls back to ALL.
        startLocation = intent.getParcelableExtra<DorsaliaLocation>(ARG_SELECTED_LOCATION)
        if(startLocation == null) {
            startLocation = prefs?.getLocation()
            Timber.d("startLocation from Prefs")
        } else {
            Timber.d("startLocation from Intent")
        }
        if(startLocation != null) Timber.d("Got startLocation: %s %s %s %s", startLocation?.name, startLocation?.lat, startLocation?.lng, startLocation?.mode)

        // Asynchronous: the profile team arrives later and enters the feeds through
        // updateFeedsIfNecessary(teamUpdated = true).
        loadUserProfile()

        homeFragment = HomeFragment.newInstance()
        watchPartyFragment = WatchPartyFragment.newInstance()
        nearbyFragment = NearbyPlacesFragment.newInstance()

        val fragmentManager = supportFragmentManager

        pagerAdapter = FragmentListPagerAdapter(fragmentManager)

        // The add order fixes the page indexes that NAV and the menu rely on: 0 home, 1 watch
        // party, 2 nearby.
        pagerAdapter!!.addFragment(homeFragment!!)
        pagerAdapter!!.addFragment(watchPartyFragment!!)
        pagerAdapter!!.addFragment(nearbyFragment!!)

        navFragmentPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Unchecks the previously selected item, or item 0 before any selection, then checks
            // the menu item whose index equals the page position.
            override fun onPageSelected(position: Int) {

                val prevItem: MenuItem?
                if (prevMenuItem != null) {
                    prevItem = prevMenuItem
                } else {
                    prevItem = navBottomNav.menu.getItem(0)
                }
                prevItem?.isChecked = false

                val item = navBottomNav.menu.getItem(position)
                item?.isChecked = true
                prevMenuItem = navBottomNav.menu.getItem(position)
            }
        })


        navFragmentPager.setSwipePagingEnabled(false)
        // Pages are switched by the navigation listener below, which sets currentItem.
        navFragmentPager.adapter = pagerAdapter
        // With only three pages, a limit of 3 keeps every page alive, so off-screen pages still
        // receive location and team updates.
        navFragmentPager.offscreenPageLimit = 3
        navFragmentPager.setPageTransformer(true, DefaultTransformer())

            // Each branch sets which toolbar widgets show, moves the pager and recolors the
            // toolbar. Returning true marks the item selected, while an unknown id returns false.
            navBottomNav.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {

                    R.id.navigation_nearby -> {

                        // Nearby needs a location. From ALL, the previous non-ALL choice is
                        // restored first. For example, switching from SEARCH "Paris" to ALL left
                        // lastLocationMode at SEARCH, so opening Nearby brings Paris back. Without
                        // such a choice, a non-ALL startLocation is used.
                        if(locationMode == DorsaliaLocation.LocationMode.ALL) {
                            if(lastLocationMode != DorsaliaLocation.LocationMode.ALL) {
                                locationMode = lastLocationMode
                                currentLocation = lastLocation
                                locationText = lastLocationText
                            } else {
                                if(startLocation != null && startLocation?.mode != null && startLocation?.mode != DorsaliaLocation.LocationMode.ALL) {
                                    // The Location's provider string carries the label, the same
                                    // convention onSave uses when persisting.
                                    currentLocation = Location(startLocation?.name)
                                    if(startLocation?.lng != null && startLocation?.lat != null) {
                                        currentLocation?.longitude = startLocation?.lng!!
                                        currentLocation?.latitude = startLocation?.lat!!
                                    }
                                    locationMode = startLocation?.mode!!
                                    locationText = startLocation?.name
                                }
                            }
                            // CURRENT uses the latest fix at once if there is one. Otherwise it
                            // starts or restarts fused updates and sets firstLocation, so the
                            // first fix is applied regardless of distance.
                            if(locationMode == DorsaliaLocation.LocationMode.CURRENT) {
                                if (userLocation != null) {
                                    currentLocation = userLocation
                                    updateLocationText()
                                    watchPartyFragment?.updateLocation(currentLocation)
                                    if(nearbyFragment != null) {
                                        if(locationMode == DorsaliaLocation.LocationMode.CURRENT || locationMode == DorsaliaLocation.LocationMode.SEARCH) {
                                            nearbyFragment?.updateLocation(currentLocation, locationMode)
                                        }
                                    }
                                    updateFeedsIfNecessary(locationUpdated = true)
                                } else {
                                    // A client is built only the first time; after that, updates
                                    // are just requested again on the existing client.
                                    if(userLocation == null && googleApiClient == null) {
                                        connectGoogleApi()
                                    } else {
                                        startLocationUpdates()
                                    }
                                    firstLocation = true
                                }
                            } else {
                                // Any other mode is rebuilt by initLocation from startLocation.
                                initLocation()
                            }
                        }
                        // Nearby shows the place search box and location chip, and hides the logo
                        // and the team search box.
                        homeDorsaliaLogo?.visibility = View.GONE
                        homePlaceSearchEditText?.visibility = View.VISIBLE
                        homeTeamSearchEditText?.visibility = View.GONE
                        homeCurrentLocationContainer?.visibility = View.VISIBLE
                        navFragmentPager.currentItem = NAV.NEARBY.ordinal
                        transitionToolbar(NAV.NEARBY.ordinal)
                        return true
                    }

                    R.id.navigation_watch_party -> {
                        homeDorsaliaLogo?.visibility = View.GONE
                        homePlaceSearchEditText?.visibility = View.GONE
                        homeTeamSearchEditText?.visibility = View.VISIBLE
                        homeCurrentLocationContainer?.visibility = View.VISIBLE
                        // Refills the team search box so it shows the current team after the user
                        // visits other tabs.
                        if(selectedTeam != null)
                            homeTeamSearchEditText?.setText(selectedTeam?.name)
                        transitionToolbar(NAV.WATCH_PARTY.ordinal)
                        navFragmentPager.currentItem = NAV.WATCH_PARTY.ordinal
                        return true
                    }

                    R.id.navigation_you -> {
                        homeDorsaliaLogo?.visibility = View.VISIBLE
                        homePlaceSearchEditText?.visibility = View.GONE
                        homeTeamSearchEditText?.visibility = View.GONE
                        homeCurrentLocationContainer?.visibility = View.GONE
                        navFragmentPager.currentItem = NAV.YOU.ordinal
                        transitionToolbar(NAV.YOU.ordinal)
                        return true
                    }
                }
                return false
            }
        })

        initLocation()

        setSupportActionBar(homeToolbar)

        // After recreation the fragment manager restores the pages itself. The fields are pointed
        // at those restored instances under the keys written in onSaveInstanceState, which must
        // stay identical.
        if (savedInstanceState != null) {
            watchPartyFragment = fragmentManager.getFragment(savedInstanceState, "watchPartiesFragment") as WatchPartyFragment?
            homeFragment = fragmentManager.getFragment(savedInstanceState, "homeFragment") as HomeFragment
            nearbyFragment = fragmentManager.getFragment(savedInstanceState, "nearbyFragment") as NearbyPlacesFragment?
        }

        // Enlarge the touch area of the profile image
        userProfileImage?.post {

            // Posted so the hit rect is read after layout. The rect grows by 60 px on each side,
            // so a 40x40 image gets a 160x160 touch area, and the delegate goes on the toolbar
            // container, the parent that receives the touches.
            val parentRect = Rect()
            userProfileImage?.getHitRect(parentRect)
            parentRect.top -= 60
            parentRect.left -= 60
            parentRect.bottom += 60
            parentRect.right += 60

            homeToolbarContainer.touchDelegate = TouchDelegate(parentRect, userProfileImage)
        }


        userProfileImage?.isClickable = true

        userProfileImage?.setOnClickListener {
            onProfileClick()
        }

        // Returns true to consume the touch. A tap delivers both down and up events, and the null
        // check keeps the second event from opening another dialog.
        homeTeamSearchEditText?.setOnTouchListener { _, _ ->
            Timber.d("onTeamBarClicked")
            Timber.d("onTeamBarClicked")
            if(searchTeamDialog == null) {
                searchTeamDialog = SearchTeamDialogFragment.newInstance(selectedTeam)
                searchTeamDialog?.show(supportFragmentManager, SearchTeamDialogFragment::class.java.canonicalName)
            }
            true
        }

        // The city dialog gets the permission state, whether CURRENT is active, the current label
        // and location, and whether the Nearby tab is selected.
        homeCurrentLocationContainer?.setOnClickListener {
            Timber.d("onLocationClicked")
            if(searchCityDialog == null) {
                searchCityDialog = SearchCityDialogFragment.newInstance(
                        hasLocationPermission(),
                        locationMode == DorsaliaLocation.LocationMode.CURRENT,
                        locationText,
                        currentLocation,
                        navBottomNav != null && navBottomNav.selectedItemId == R.id.navigation_nearby)
                searchCityDialog?.show(supportFragmentManager, SearchCityDialogFragment::class.java.canonicalName)
            }
        }

        // Consumes the touch like the team box; showPlaceSearch opens at most one place search at
        // a time.
        homePlaceSearchEditText?.setOnTouchListener { _, _ ->
            showPlaceSearch()
            true
        }

        // Started with navigate/profile (the offer dialog's "Saved in My Offers"), the profile opens.
        if(intent.data?.toString() == "navigate/profile") startActivity(ProfileActivity.newIntent(this))
    }

    /**
     * Loads the place by id and hands it to the Place overload. A failed read or a missing
     * document does nothing.
     */
    override fun bookmarkPlace(placeId: String, position: Int?)  {
        db.collection("places").document(placeId).get().addOnCompleteListener({ task ->
            if(task.isSuccessful && task.result.exists()) {
                val place = task.result.toObject(Place::class.java)
                bookmarkPlace(place!!, position);
            }
        })
    }

    /**
     * For a signed-in, non-anonymous user, the place is written to
     * profiles/{uid}/places/{placeId}. That write runs in the profile read's completion callback
     * whether or not the read succeeded. Any other user has the place stashed, and LoginActivity
     * is opened for a result.
     */
    override fun bookmarkPlace(place: Place, position: Int?) {
        Timber.d("bookmark: %s", place.id)
        if(auth.currentUser != null && !auth.currentUser!!.isAnonymous) {
            Timber.d("authed bookmark req")
            db.collection("profiles").document(auth.uid!!).get().addOnCompleteListener({
                        // The place id is the document id, so bookmarking the same place twice
                        // overwrites one document instead of adding another.
                        db.collection("profiles").document(auth.uid!!).collection("places").document(place.id!!).set(place).addOnSuccessListener {
                    Timber.d("bookmark req success")
                    // Both list pages are told, since the same place may appear in either.
                    nearbyFragment?.onPlaceBookmarked(place.id, bookmarkFromLogin)
                    watchPartyFragment?.onPlaceBookmarked(place.id, bookmarkFromLogin)
                    bookmarkPlacePosition = null
                    bookmarkFromLogin = false
                }
            })
        } else {
            Timber.d("anon bookmark req")
            bookmarkPlace = place
            bookmarkPlacePosition = position
            startActivityForResult(LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_LIKE_MAIN_RC), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC)
        }
    }

    /**
     * Closes the team dialog and clears its field so the next touch on the team box opens a new
     * one.
     */
    override fun cancel() {
        searchTeamDialog?.dismiss()
        searchTeamDialog = null
        hideKeyboard()
    }

    /**
     * Clearing the field lets showPlaceSearch open a new instance next time.
     */
    fun dismissPlaceSearch(): Unit {
        searchPlaceFragment?.dismiss();
        searchPlaceFragment = null
    }

    override fun closeBarSearch() {
        Timber.d("closeBarSearch")
        if(searchPlaceFragment != null) {
            dismissPlaceSearch()
        }
        hideKeyboard()
    }

    /**
     * Also called after a location is saved and after permission is granted, so the dialog closes
     * on those paths too.
     */
    override fun closeCitySearch() {
        Timber.d("closeCitySearch")
        if(searchCityDialog != null) {
            searchCityDialog?.dismiss()
            searchCityDialog = null
        }
        hideKeyboard()
    }

    companion object {
        private const val ARG_SELECTED_LOCATION = "ARG_SELECTED_LOCATION"
        const val EXTRA_LOGOUT = "EXTRA_LOGOUT"
        /**
         * Matched in onRequestPermissionsResult.
         */
        private const val RC_LOCATION_PERMISSION_REQUEST = 4003
        /**
         * After the first fix, CURRENT mode refreshes the feeds only when a fix moves more than
         * this. A 150 m move refreshes them; an 80 m move only updates userLocation.
         */
        private const val DISTANCE_DELTA_REFRESH_METERS = 100

        /**
         * A location passed here takes precedence over the one stored in prefs.
         */
        fun newIntent(context: Context, location: DorsaliaLocation): Intent {
            val intent = Intent(context, NavActivity::class.java)
            intent.putExtra(ARG_SELECTED_LOCATION, location)
            return intent
        }

        fun newIntent(context: Context): Intent {
            return Intent(context, NavActivity::class.java)
        }

    }

    /**
     * A successful login for a bookmark retries the stashed bookmark 200 ms later with
     * bookmarkFromLogin set. A successful login for the profile reloads the profile. A cancelled
     * login leaves the stashed place in place, and super still receives every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == LoginActivity.LOGIN_FOR_LIKE_MAIN_RC) {
            if(resultCode == Activity.RESULT_OK) {
                Timber.d("login for bookmark: OK")
                if(bookmarkPlace != null) {
                    Timber.d("bookmarkPlace not null")
                    Handler().postDelayed({
                        bookmarkFromLogin = true
                        bookmarkPlace(bookmarkPlace!!, bookmarkPlacePosition)
                    }, 200)
                }
            }
        } else if(requestCode == LoginActivity.LOGIN_FOR_PROFILE_RC) {
            if(resultCode == Activity.RESULT_OK) {
                loadUserProfile()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun placeClicked(placeId: String) {
        openPlace(placeId)
    }

    /**
     * Opens a place by id. A document that exists opens directly, and an unknown id is created
     * first. A failed read of the first get does nothing.
     */
    private fun openPlace(placeId: String) {

        db.collection("places").document(placeId).get().addOnSuccessListener { documentSnapshot ->
            if(documentSnapshot != null && documentSnapshot.exists()) {
                val place = documentSnapshot.toObject(Place::class.java)
                if (place != null)
                    startActivity(Place2Activity.newIntent(this, place, null, null))
            } else {
                // Unknown place: create it, then open it once its data has been filled in
                val place = Place(placeId)
                db.collection("places")
                        .document(placeId)
                        .set(place).addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // Waits 2000 ms before listening. The listener fires with the
                                // current snapshot and again on each change until one has a name.
                                Handler().postDelayed({
                                    // Declared before assignment so the listener lambda can remove
                                    // its own registration.
                                    var registration: ListenerRegistration? = null
                                    registration = db.collection("places")
                                            .document(placeId).addSnapshotListener({documentSnapshot, e ->
                                                        if (documentSnapshot != null && documentSnapshot.exists()) {
                                                            val storedPlace  = documentSnapshot.toObject(Place::class.java)
                                                            // Opened once, so later changes do not open it again.
                                                            if(storedPlace?.name != null) {
                                                                registration?.remove()
                                                                startActivity(Place2Activity.newIntent(this, storedPlace, null, null))
                                                            }
                                                        }
                                                    })
                                        }, 2000)
                            }

                        }.addOnFailureListener { _ ->
                            Toast.makeText(this, "Unable to find place", Toast.LENGTH_SHORT).show()
                        }
            }
        }
    }

    /**
     * Selects the team, then simulates a tap on the watch party item so the page, toolbar widgets
     * and color change exactly as for a user tap.
     */
    override fun onHomeTeamClicked(team: Team) {
        onTeamSelected(team)
        (navBottomNav?.findViewById<View>(R.id.navigation_watch_party) as View).performClick()
    }

    /**
     * Pushes the team to the watch party page directly, not through updateFeedsIfNecessary, so
     * onInit is left unchanged. Requires a non-null team name. The toolbar is recolored with the
     * new team's first color and the team dialog is closed.
     */
    override fun onTeamSelected(team: Team) {
        hideKeyboard()
        selectedTeam = team
        homeTeamSearchEditText?.setText(team.name!!)

        watchPartyFragment?.updateTeam(selectedTeam)

        transitionToolbar(NAV.WATCH_PARTY.ordinal)
        cancel()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(View(this).windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Uses the focused view's window token; with nothing focused, the keyboard is left as it is.
     */
    override fun hideKeyboardNow() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = currentFocus
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onEventTagClicked(uri: Uri) {
        gotoEvents(uri)
    }

    /**
     * Wraps the base context so Calligraphy's font substitution applies to views inflated by this
     * activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    fun gotoEvents(uri: Uri) {
        eventsFragment?.updateLink(uri)
    }

    /**
     * Closes any league dialog first. Only URIs whose path starts with watchParty are handled:
     * their team query parameter is loaded from teams and selected as if tapped on the home page.
     * Other URIs are ignored.
     */
    override fun onTeamClicked(uri: Uri) {
        onCloseLeagueFragmentClicked()
        Timber.d("uri: %s", uri)
        val key = uri.path

        if(key.startsWith("watchParty")) {
            val teamId = uri.getQueryParameter("team")
            db.collection("teams").document(teamId).get().addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful && task.result.exists()) {
                    val team = task.result.toObject(Team::class.java)
                    team?.let {
                        onTeamSelected(team)
                        (navBottomNav?.findViewById<View>(R.id.navigation_watch_party) as View).performClick()
                    }
                }
            })
        }
    }

    /**
     * Stores the three pages under the keys onCreate reads back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        if(outState != null) {
            val fragmentManager = supportFragmentManager
            fragmentManager.putFragment(outState, "watchPartiesFragment", watchPartyFragment as Fragment)
            fragmentManager.putFragment(outState, "nearbyFragment", nearbyFragment as Fragment)
            fragmentManager.putFragment(outState, "homeFragment", homeFragment as Fragment)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Closes the place search before opening the place; places without an id are ignored.
     */
    override fun onPlaceClicked(place: Place) {

        if(searchPlaceFragment != null) {
            searchPlaceFragment?.dismiss()
            searchPlaceFragment = null
        }

        place.id?.let { openPlace(it) }
    }

    /**
     * Every non-null fix is stored in userLocation, but the feeds change only in CURRENT mode.
     */
    override fun onLocationChanged(location: Location?) {
        Timber.d("onLocationChanged")
        if (location != null) {
            Timber.d("location != null")
            val previousLocation = userLocation
            userLocation = location
            if(locationMode == DorsaliaLocation.LocationMode.CURRENT) {
                Timber.d("locationMode == CURRENT")
                // After the first fix, a fix is skipped when there was no previous fix or it moved
                // at most 100 m. For example, with firstLocation false, a fix 50 m from the last
                // one returns here and one 120 m away goes on.
                if (!firstLocation && (previousLocation == null || previousLocation.distanceTo(location) <= DISTANCE_DELTA_REFRESH_METERS)) return
                Timber.d("Updating bc of loc change")
                firstLocation = false
                // The same label initLocation and onSave use for CURRENT.
                locationText = "Current"
                currentLocation = userLocation
                updateFeedsIfNecessary(locationUpdated = true)
                updateLocationText()
            }
        } else {
            Timber.d("location == null")
        }
    }

    // Hands team and location changes to the feed fragments; on first load waits until both are known
    private fun updateFeedsIfNecessary(teamUpdated: Boolean = false, locationUpdated: Boolean = false) {
        Timber.d("updateFeedsIfNecessary(teamUpdated: %s, locationUpdated: %s)", teamUpdated, locationUpdated)
        if(teamUpdated) {
            Timber.d("Got team update...")
            if(onInit) {
                Timber.d("...on init.")
                if(currentLocation != null) {
                    Timber.d("and location was set")
                    watchPartyFragment?.updateTeamAndLocation(currentLocation!!, selectedTeam)
                    onInit = false
                } else {
                    Timber.d("and location was not set")
                }
            } else {
                Timber.d("... not on init.")
                watchPartyFragment?.updateTeam(selectedTeam)
            }

        } else if(locationUpdated) {
            Timber.d("Got location update...")
            if(onInit) {
                Timber.d("...on init.")
                // In ALL mode currentLocation is null, so with a team set this clears onInit
                // without sending anything to the watch party page.
                if(selectedTeam != null) {
                    Timber.d("and team was set")
                    if(currentLocation != null) {
                        watchPartyFragment?.updateTeamAndLocation(currentLocation!!, selectedTeam)
                    }
                    onInit = false
                }
                else
                    Timber.d("and team was not set")
            } else {
                // After init, CURRENT mode prefers the latest fused fix over the stored location.
                if(locationMode == DorsaliaLocation.LocationMode.CURRENT && userLocation != null)
                    currentLocation = userLocation
                watchPartyFragment?.updateLocation(currentLocation)
            }
            Timber.d("setting nf.loc: %s %s %s %s", currentLocation?.provider ,currentLocation?.latitude ,currentLocation?.longitude, locationMode)
            // Every location update also reaches the nearby page 200 ms later, with the mode,
            // including ALL and including during init.
            Handler().postDelayed({
                nearbyFragment?.updateLocation(currentLocation, locationMode)
            }, 200)
        }
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Without a signed-in user, nothing happens. Otherwise the profile image is set from the
     * profile, and the profile's team is loaded if it has one.
     */
    private fun loadUserProfile() {
        val user = auth.currentUser
        user?.let {

            db.collection("profiles").document(it.uid).get().addOnSuccessListener { documentSnapshot ->

                Timber.d("got profile")
                userProfile = documentSnapshot.toObject(Profile::class.java)
                Timber.d("setProfileImage")

                userProfileImage?.setImageURI(userProfile?.imageUrl)

                if (userProfile?.selectedTeamId != null) {
                    db.collection("teams").document(userProfile?.selectedTeamId!!).get().addOnCompleteListener {task ->
                        if (task.isSuccessful && task.result != null && task.result.exists()) {
                            // On a failed or empty read, fetchedTeam keeps whatever it held
                            // before.
                            fetchedTeam = task.result.toObject(Team::class.java)
                        }

                        // The profile team replaces the selection when none is selected or when
                        // the ids differ. Reloading after the teams dialog therefore applies a
                        // changed profile team, and the same id causes no feed update.
                        if (selectedTeam == null || (fetchedTeam != null && fetchedTeam!!.id!! != selectedTeam!!.id!!)) {
                            selectedTeam = fetchedTeam
                            updateFeedsIfNecessary(teamUpdated = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a choice from the city dialog. CURRENT without permission only requests it and
     * changes no state; the result continues in onRequestPermissionsResult. Any other choice first
     * snapshots the previous selection into the last* fields, so denial or a later Nearby tap can
     * restore it.
     */
    override fun onSave(location: Location?, locationText: String?, locationMode: DorsaliaLocation.LocationMode) {
        Timber.d("onSave: %.4f, %.4f, %s, %s", location?.latitude,location?.longitude,locationText,locationMode)
        if (locationMode == DorsaliaLocation.LocationMode.CURRENT && !hasLocationPermission()) {
            requestLocationAccess()
        } else {
            lastLocationMode = this.locationMode
            lastLocation = currentLocation
            lastLocationText = this.locationText

            this.locationMode = locationMode
            currentLocation = location
            this.locationText = locationText
            // Without a fix yet, updates are started and firstLocation is set, so the first fix is
            // applied by onLocationChanged.
            if (locationMode == DorsaliaLocation.LocationMode.CURRENT) {
                if (userLocation != null) {
                    currentLocation = userLocation
                    updateLocationText()
                    watchPartyFragment?.updateLocation(currentLocation)
                    if(nearbyFragment != null) {
                        // The nearby page is updated directly only for CURRENT and SEARCH;
                        // updateFeedsIfNecessary below posts a second update that also covers ALL.
                        if(this.locationMode == DorsaliaLocation.LocationMode.CURRENT || this.locationMode == DorsaliaLocation.LocationMode.SEARCH) {
                            nearbyFragment?.updateLocation(currentLocation, this.locationMode)
                        }
                    }
                    updateFeedsIfNecessary(locationUpdated = true)
                } else {
                    if(userLocation == null && googleApiClient == null) {
                        connectGoogleApi()
                    } else {
                        startLocationUpdates()
                    }
                    firstLocation = true
                }
            } else {
                updateLocationText()
                watchPartyFragment?.updateLocation(currentLocation)
                if(nearbyFragment != null) {
                    if(this.locationMode == DorsaliaLocation.LocationMode.CURRENT || this.locationMode == DorsaliaLocation.LocationMode.SEARCH) {
                        nearbyFragment?.updateLocation(currentLocation, this.locationMode)
                    }
                }
                updateFeedsIfNecessary(locationUpdated = true)
            }
            closeCitySearch()
            // Only CURRENT and SEARCH choices are persisted, never ALL. The Location's provider
            // string carries the label shown for it, the search text or "Current", matching how
            // Location(name) is built from a DorsaliaLocation elsewhere.
            if(locationMode != DorsaliaLocation.LocationMode.ALL) {
                if(locationMode == DorsaliaLocation.LocationMode.SEARCH) {
                    currentLocation?.provider = locationText
                } else if (locationMode == DorsaliaLocation.LocationMode.CURRENT){
                    currentLocation?.provider = "Current"
                }
                // The selection reopens on the next launch through prefs.getLocation when no extra
                // is given.
                prefs?.saveLocation(currentLocation, locationMode)
            }
        }
        hideKeyboard()
    }

    private fun updateLocationText() {
        homeCurrentLocationText?.text = locationText
    }

    /**
     * The toolbar crossfades from the color of the previous tab to the color of the new one over
     * 200 ms. Only the watch party tab, with a team that has colors, gets a color other than
     * black.
     */
    fun transitionToolbar(pos: Int) {
        var newColor = Color.BLACK
        var oldColor = Color.BLACK

        if(pos == NAV.WATCH_PARTY.ordinal && selectedTeam != null && selectedTeam?.colors != null && selectedTeam?.colors?.size!! > 0)
            // Colors are stored without the leading #: for example, "1A2B3C" becomes "#1A2B3C".
            // Color.parseColor throws IllegalArgumentException on anything that is not a valid hex
            // color.
            newColor = Color.parseColor("#" + selectedTeam?.colors?.get(0).toString())
        // The old color is computed from the current selectedTeam. Leaving watch party for You
        // fades from the team color to black, and selecting a new team while on watch party fades
        // from the new team's color.
        if(lastToolbarPos != -1 && lastToolbarPos == NAV.WATCH_PARTY.ordinal && selectedTeam != null && selectedTeam?.colors != null && selectedTeam?.colors?.size!! > 0)
            oldColor = Color.parseColor("#" + selectedTeam?.colors?.get(0).toString())

        lastToolbarPos = pos

        val colorDrawables = arrayOf<Drawable>(ColorDrawable(oldColor), ColorDrawable(newColor))
        val trans = TransitionDrawable(colorDrawables)

        homeToolbar.setBackgroundDrawable(trans)
        trans.startTransition(200)
    }

    /**
     * Builds and connects a new client on each call, with the location and sign-in APIs.
     * Connection is asynchronous: onConnected starts the updates and onConnectionFailed shows a
     * toast.
     */
    private fun connectGoogleApi() {
        googleApiClient = GoogleApiClient.Builder(this.applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build()

        googleApiClient?.connect()
    }

    override fun onConnectionSuspended(status: Int) {
    }

    override fun onConnected(bundle: Bundle?) {
        Timber.d("onConnected")
        startLocationUpdates()
    }

    /**
     * Requests a fix at most every 60 s, only after a 20 m move, at high accuracy. Without a
     * client or fine-location permission, nothing is requested. Fixes that move between 20 and 100
     * m update userLocation without refreshing the feeds.
     */
    private fun startLocationUpdates() {
        Timber.d("startGettingLocations")
        val locationRequest = LocationRequest()
        locationRequest.interval = 60000
        locationRequest.smallestDisplacement = 20f
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        if (googleApiClient != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Toast.makeText(this, "Unable to get location. Some features may not work.", Toast.LENGTH_SHORT).show()
    }

    /**
     * The answer arrives in onRequestPermissionsResult under RC_LOCATION_PERMISSION_REQUEST.
     */
    override fun requestLocationAccess() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == RC_LOCATION_PERMISSION_REQUEST) {
            // Check if location permission was granted
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("User granted system location permission")
                // Resetting onInit and firstLocation makes the next location reach the pages as on
                // a fresh start. If a fix already exists it is applied through onSave; otherwise
                // the client is connected and the first fix arrives through onLocationChanged.
                onInit = true
                firstLocation = true
                locationMode = DorsaliaLocation.LocationMode.CURRENT
                if(userLocation != null) {
                    onSave(userLocation, "Current", DorsaliaLocation.LocationMode.CURRENT)
                } else {
                    connectGoogleApi()
                }
                closeCitySearch()
            } else {
                Timber.d("User denied system location permission")
                // On denial, the previous selection and its label are restored from the last*
                // fields.
                locationMode = lastLocationMode
                currentLocation = lastLocation
                locationText = lastLocationText
                updateLocationText()
            }
        }
    }

    override fun onEditTeamsClicked() {
        if(searchTeamsDialog == null) {
            searchTeamsDialog = SearchTeamsDialogFragment.newInstance()
            searchTeamsDialog?.show(supportFragmentManager, SearchTeamsDialogFragment::class.java.canonicalName)
        }
    }

    /**
     * The team argument is not read here. The profile is reloaded so a profile team change reaches
     * the feeds, and the home page refreshes its teams.
     */
    override fun onCloseSearchTeams(team: Team) {
        Timber.d("onCloseSearchTeams")
        if(searchTeamsDialog != null) {
            searchTeamsDialog?.dismiss()
            searchTeamsDialog = null
        }
        loadUserProfile()
        homeFragment?.teamsUpdated()
    }

    override fun onUseMyTeamsSelected() {
        Timber.d("onUseMyTeamsSelected")
    }


    /**
     * Before the asynchronous profile read completes, or with no signed-in user, userProfile is
     * null and only a toast is shown.
     */
    override fun onProfileClick() {
        if(userProfile == null) {
            Toast.makeText(this, "Invalid Profile", Toast.LENGTH_SHORT).show()
        } else {
            Timber.d("onProfileClick")
            startActivity(ProfileActivity.newIntent(this))
        }
    }

    /**
     * Opens at most one league dialog; onCloseLeagueFragmentClicked clears the field.
     */
    override fun showLeague(league: String) {
        if (leagueFragment == null) {
            leagueFragment = LeagueFragment.newInstance(league)
            leagueFragment?.show(this.supportFragmentManager, LeagueFragment::class.java.canonicalName)
        }
    }

    override fun onCloseLeagueFragmentClicked() {
        if(leagueFragment != null) {
            leagueFragment?.dismiss()
            leagueFragment = null
        }
    }

    /**
     * Refreshes the home teams whenever the user comes back to this activity, for example from the
     * profile screen.
     */
    override fun onRestart() {
        super.onRestart()
        homeFragment?.teamsUpdated()
    }

    override fun onDestroy() {
        // Location updates end with the activity, and its client disconnects.
        if (googleApiClient?.isConnected == true) LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
        googleApiClient?.disconnect()
        super.onDestroy()
    }


    /**
     * Checks the start location in order. CURRENT requires both permission and a CURRENT
     * startLocation; the label is set now, and the location follows from the client through
     * onLocationChanged. A startLocation with coordinates becomes SEARCH, including a CURRENT one
     * without permission. Anything else becomes ALL with no location.
     */
    fun initLocation() {
        if(hasLocationPermission() && startLocation?.mode == DorsaliaLocation.LocationMode.CURRENT) {
            Timber.d("INIT LOCMODE: CURRENT")
            locationText = "Current"
            locationMode = DorsaliaLocation.LocationMode.CURRENT

            connectGoogleApi()

            updateLocationText()

        } else if(startLocation != null && startLocation?.lat != null && startLocation?.lng != null ) {
            Timber.d("INIT LOCMODE: SEARCH")
            currentLocation = Location(startLocation?.name)
            currentLocation!!.latitude = startLocation?.lat!!
            currentLocation!!.longitude = startLocation?.lng!!
            locationMode = DorsaliaLocation.LocationMode.SEARCH
            locationText = startLocation?.name
            Timber.d("from startLoc to loc: %s %s %s %s", currentLocation?.provider ,currentLocation?.latitude ,currentLocation?.longitude, locationMode)
            updateFeedsIfNecessary(locationUpdated = true)
            updateLocationText()

        } else {
            Timber.d( "INIT LOCMODE: ALL")
            locationMode = DorsaliaLocation.LocationMode.ALL
            locationText = "All"
            currentLocation = null
            updateFeedsIfNecessary(locationUpdated = true)
            updateLocationText()
        }
    }

    /**
     * Back closes the place search first, then the team dialog, then the city dialog, and only
     * with none visible falls through to the default behaviour.
     */
    override fun onBackPressed() {
        if(searchPlaceFragment != null && searchPlaceFragment?.isVisible as Boolean) {
            Timber.d("place dismiss")
            dismissPlaceSearch()
        } else if(searchTeamDialog != null && searchTeamDialog?.isVisible as Boolean) {
            Timber.d("team dismiss")
            searchTeamDialog?.dismiss()
            searchTeamDialog = null
        } else if(searchCityDialog != null && searchCityDialog?.isVisible as Boolean) {
                Timber.d("city dismiss")
                searchCityDialog?.dismiss()
                searchCityDialog = null
        } else {
            Timber.d("super.onBackPressed()")
            super.onBackPressed()
        }
    }

    override fun onPlaceIconClicked() {
    }

    /**
     * Opens at most one place search; dismissPlaceSearch and onPlaceClicked clear the field.
     */
    fun showPlaceSearch() {
        if(searchPlaceFragment == null) {
            searchPlaceFragment = SearchPlaceFragment.newInstance()
            searchPlaceFragment?.show(this.supportFragmentManager, SearchPlaceFragment::class.java.canonicalName)
        }
    }
}
