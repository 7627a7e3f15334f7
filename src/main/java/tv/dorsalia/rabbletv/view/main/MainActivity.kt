/*
 * Runs the home screen. It adds or restores the places feed fragment, reads the last saved city
 * from shared preferences, and, when fine location is granted, connects a GoogleApiClient whose
 * fused location updates are pushed into the feed. The feed and the search dialog call back
 * through the listener interfaces it implements, and it mostly forwards those calls to the feed. A
 * like goes through a profile lookup for a signed-in user, or through LoginActivity and a delayed
 * retry for anyone else. A permission grant that arrives later switches the feed to the device
 * location and starts the client if none was built.
 */
package tv.dorsalia.rabbletv.view.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import javax.inject.Inject

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.dialogs.SearchDialogFragment
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Hosts the places feed (Places2Fragment) and its search dialog. The feed follows the device
 * location when location access is granted, and otherwise the city saved by the feed or picked in
 * the dialog.
 */
class MainActivity : AppCompatActivity(),
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        Places2Fragment.EventsListener,
        SearchDialogFragment.SearchDialogListener {

    /**
     * Filled by the Dagger inject call in onCreate and used for the profile read behind a like.
     */
    @Inject
    lateinit var fb: FBStore
    /**
     * Assigned in onCreate; likePlace(placeId) reads the places collection through it.
     */
    lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Set in onCreate, either newly added or found by its tag after recreation. Every forwarding
     * call uses ?., so a null feed turns them into no-ops.
     */
    var placesFragment: Places2Fragment? = null
    /**
     * This activity shows neither; they stay null unless a screen is added that does.
     */
    var profileFragment: ProfileFragment_DEL? = null
    var editProfileFragment: EditProfileFragment? = null

    /**
     * The city the feed saved when one had to be picked without location access. All three are
     * null when none was saved.
     */
    var prefLastCityName: String? = null
    var prefLastCityLat: Double? = null
    var prefLastCityLng: Double? = null

    /**
     * Built only once location access is held, in onCreate or after a later grant. A null value is
     * how onRequestPermissionsResult knows it still has to connect.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * This is the last non-null fix, returned by getMyLocation and handed to the feed when access
     * is granted later.
     */
    private var userLocation: Location? = null

    /**
     * A like asked for by a signed-out or anonymous user, replayed after login. likeFromLogin
     * marks the replay.
     */
    var likeFromLogin = false
    /**
     * The place is held until the login for the like returns, and onActivityResult retries only
     * while it is set.
     */
    private var likePlace: Place? = null
    private var likePosition: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Injection must run before anything touches fb.
        DorsaliaApp.dagger.inject(this)
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        analytics = FirebaseAnalytics.getInstance(this)

        // Written by Places2Fragment.onSave; coordinates are stored as strings.
        val prefs = getSharedPreferences(DorsaliaApp::class.java.name, Context.MODE_PRIVATE)
        prefLastCityName = prefs.getString(getString(R.string.prefsLastCityName), null)
        prefLastCityLat = prefs.getString(getString(R.string.prefsLastCityLat), null)?.toDouble()
        prefLastCityLng = prefs.getString(getString(R.string.prefsLastCityLng), null)?.toDouble()

        // On recreation the FragmentManager restores the feed itself.
        if (savedInstanceState == null) {
            // The permission is read once, at creation. A later grant reaches the feed through
            // onRequestPermissionsResult instead.
            placesFragment = Places2Fragment.newInstance(hasLocationPermission(), null)
            supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentContainer, placesFragment!!, Places2Fragment::class.java.canonicalName)
                    .commit()
        } else {
            // The fragment is found by the same canonical class name used as its tag when it was
            // added, and is null if none was restored.
            placesFragment = supportFragmentManager.findFragmentByTag(Places2Fragment::class.java.canonicalName) as Places2Fragment?
        }

        // This runs on recreation too, because the client is a plain field and is not restored.
        if (hasLocationPermission()) {
            connectGoogleApi()
        }
    }

    /**
     * The feed's view exists by now. Without location access it starts from the saved city, or
     * opens the search dialog to pick one.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Skipped on recreation, and whenever location access is held because the device location
        // then drives the feed.
        if (savedInstanceState == null && !hasLocationPermission()) {
            placesFragment?.setCityFilterFromPrefs()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    private fun hasLocationPermission(): Boolean {
        // Only fine location counts, so coarse access alone is treated as no access.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * onConnected then starts location updates.
     */
    private fun connectGoogleApi() {
        // The client is built on the application context, with this activity registered for both
        // connection callbacks.
        googleApiClient = GoogleApiClient.Builder(this.applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()

        // The connection is asynchronous, and the outcome arrives in onConnected or
        // onConnectionFailed.
        googleApiClient?.connect()
    }

    override fun onConnected(bundle: Bundle?) {
        Timber.d("onConnected")
        // The same request as NavActivity's: a fix at most about every 60 s, after a 20 m move.
        val locationRequest = LocationRequest()
        locationRequest.interval = 60000
        locationRequest.smallestDisplacement = 20f
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Access is checked again because it can change between connecting and this callback;
        // without it, neither fused call is made.
        if (hasLocationPermission()) {
            // The cached last fix is pushed at once so the feed need not wait for the first
            // update, and a null result is dropped by onLocationChanged.
            onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(googleApiClient))
            // Updates are delivered to onLocationChanged on this activity.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
        }
    }

    /**
     * A suspended connection is left as it is, with no reconnect made here.
     */
    override fun onConnectionSuspended(status: Int) {
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Only a toast is shown, with no retry or fallback.
        Toast.makeText(this, "Unable to get location. Some features may not work.", Toast.LENGTH_SHORT).show()
    }

    override fun onLocationChanged(location: Location?) {
        // Null fixes are ignored, so userLocation keeps the last real one.
        if (location != null) {
            userLocation = location
            placesFragment?.setUserLocation(location)
        }
    }

    /**
     * This is null before the first fix and whenever location access was never granted.
     */
    override fun getMyLocation(): Location? {
        return userLocation
    }

    /**
     * Search dialog callbacks are forwarded to the feed unchanged.
     */
    override fun onSave(location: Location?, locationText: String?, team: Team, useCurrent: Boolean) {
        placesFragment?.onSave(location, locationText, team, useCurrent)
    }

    override fun cancel() {
        placesFragment?.onCancel()
    }

    override fun requestLocationAccess() {
        // The answer comes back to onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION_PERMISSION_REQUEST)
    }

    /**
     * A grant tells the open search dialog, switches the feed to the device location and starts
     * location updates. A denial changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, as only one permission is asked for.
        if (requestCode == RC_LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // userLocation may still be null here if no fix has arrived yet.
            placesFragment?.setUserLocation(userLocation, true)
            placesFragment?.locationEnabled()
            // An existing client is reused, so only a grant made after creation builds and
            // connects one.
            if (googleApiClient == null) {
                connectGoogleApi()
            }
        }
    }

    /**
     * Nothing happens when the place document is missing or the read fails.
     */
    override fun likePlace(placeId: String, position: Int?) {
        // The place document is fetched by id, and the like continues in the Place overload below.
        db.collection("places").document(placeId).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.toObject(Place::class.java)?.let { likePlace(it, position) }
            }
        }
    }

    /**
     * Signed-out and anonymous users log in first; the place and position are kept and the like
     * is retried from onActivityResult.
     */
    override fun likePlace(place: Place, position: Int?) {
        Timber.d("like: %s", place.id)
        val user = auth.currentUser
        if (user != null && !user.isAnonymous) {
            // LikePlaceProfileConsumer completes the like once the profile arrives, and receives
            // this activity, the place and the position.
            fb.DATA.getProfile(user.uid).subscribe(LikePlaceProfileConsumer(this, place, position))
        } else {
            likePlace = place
            likePosition = position
            // The same code is passed to LoginActivity and used as the request code, so
            // onActivityResult can match this login and LoginFragment shows the save prompt.
            startActivityForResult(LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_LIKE_MAIN_RC), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled login, or no pending place, does nothing, and likePlace stays set until a
        // later like replaces it.
        if (requestCode == LoginActivity.LOGIN_FOR_LIKE_MAIN_RC && resultCode == Activity.RESULT_OK && likePlace != null) {
            // The retry runs 200 ms later through a Handler on the main thread, not inside
            // onActivityResult itself.
            Handler().postDelayed({
                // The flag is set before the retry and is not cleared here.
                likeFromLogin = true
                likePlace(likePlace!!, likePosition)
            }, 200)
        }
    }

    /**
     * The like is logged to analytics with the home feed as its source; auth.uid is null when
     * nobody is signed in.
     */
    fun logLike(place: Place) {
        val bundle = Bundle()
        bundle.putString("place_id", place.id)
        bundle.putString("place_name", place.name)
        bundle.putString("user_uid", auth.uid)
        bundle.putString("source", "home_feed")
        analytics.logEvent("PLACE_LIKE", bundle)
    }

    fun sendShareIntent(message: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        // A chooser with no title is always shown, even when only one app can take the text.
        startActivity(Intent.createChooser(sendIntent, null))
    }

    companion object {
        /**
         * This request code ties the permission answer back to requestLocationAccess.
         */
        private const val RC_LOCATION_PERMISSION_REQUEST = 4003
    }
}
