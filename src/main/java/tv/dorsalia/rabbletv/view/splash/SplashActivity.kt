/*
 * Decides where the app goes after launch. onCreate checks for Google Play services, sets up
 * Firestore and Firebase Auth, and after a short delay runs initSplash, which fetches remote
 * config and compares its minimum build with the current one. A supported build with a signed-in
 * user who has at least one team continues to gotoNextActivity. That method reads a deep link from
 * the intent's url extra or its data URI and hands it to loadPlace or to the event listeners.
 * Every other case ends at onboarding, the main screen or an upgrade dialog.
 */
package tv.dorsalia.rabbletv.view.splash

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import javax.inject.Inject

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.onboarding.OBActivity

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class SplashActivity : AppCompatActivity() {

    /**
     * Set in onCreate. The event lookups in gotoNextActivity go through safe calls, so a null
     * value skips them without navigating anywhere.
     */
    private var db: FirebaseFirestore? = null
    private var auth: FirebaseAuth? = null
    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * A data URI counts as valid only if its path starts with one of these entries wrapped in
     * slashes; for example, "/places/abc" matches "/places/".
     */
    private val validPaths = arrayOf("places")

    @Inject lateinit var fb: FBStore

    private fun initSplash() {
        Timber.d("initSplash")

        // The default of 160 applies until fetched values are activated, so with only the defaults
        // the check below passes, because 228 is not below 160.
        val configMap = HashMap<String, Any>()
        remoteConfig = FirebaseRemoteConfig.getInstance()
        configMap.put("minimum_android_build", 160)
        remoteConfig?.setDefaults(configMap)
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        remoteConfig?.setConfigSettings(configSettings)
        var cacheExpiration = 3600L // 1 hour in seconds.
        // If developer mode is enabled reduce cacheExpiration to 0 so that
        // each fetch goes to the server.
        if (remoteConfig?.info?.configSettings?.isDeveloperModeEnabled != null) {
            if (remoteConfig?.info?.configSettings?.isDeveloperModeEnabled!!) {
                cacheExpiration = 0
            }
        }

        // The complete listener runs whether or not the fetch succeeded; on failure nothing is
        // activated, and the previously active or default minimum is used.
        remoteConfig?.fetch(cacheExpiration)
                .also {
                    it?.addOnCompleteListener {
                        Timber.d("Fetched Remote config")
                        if (it.isSuccessful) {
                            remoteConfig?.activateFetched()
                        }

                        val remoteMinBuild = remoteConfig?.getLong("minimum_android_build")
                        // checkMinBuild(remote, 228) is true when 228 >= remote: a remote value of
                        // 200 lets launch continue, while 300 shows the upgrade dialog.
                        if (remoteMinBuild != null && checkMinBuild(remoteMinBuild, 228)) {
                            if (auth?.currentUser != null) {
                                Timber.d("currentUser not null")

                                // Subscribes the device to a messaging topic named after the
                                // user's uid, so each signed-in user has a topic of their own.
                                FirebaseMessaging.getInstance().subscribeToTopic("user_" + auth?.currentUser!!.uid)

                                if (db != null) {
                                    if (auth?.currentUser != null) {
                                        Timber.d("currentUser not null and db not null: %s", auth?.currentUser!!.uid);

                                        // Reads at most one team document under the user's
                                        // profile, since only whether one exists matters. Both
                                        // listeners are registered with the activity, so they are
                                        // removed when it stops.
                                        db!!.collection("profiles").document(auth?.currentUser!!.uid)
                                                .collection("teams").limit(1).get()
                                                .addOnCompleteListener(this, object : OnCompleteListener<QuerySnapshot> {
                                                    override fun onComplete(task: Task<QuerySnapshot>) {
                                                        Timber.d("got 1 team?")
                                                        // A failed read is the failure listener's to report.
                                                        if (!task.isSuccessful) return

                                                        if (task.result != null && !task.result.isEmpty) {
                                                            Timber.d("got 1 team")
                                                            gotoNextActivity()
                                                            return
                                                        }
                                                        Timber.d("get teams FAIL")
                                                        // Signs out before onboarding, so the next launch
                                                        // finds no current user and goes straight to
                                                        // onboarding.
                                                        auth!!.signOut()
                                                        startActivity(OBActivity.newIntent(this@SplashActivity))
                                                        finish()
                                                    }
                                                })
                                                .addOnFailureListener(this, object : OnFailureListener {
                                                    override fun onFailure(exc: Exception) {
                                                        Timber.d("init FAIL")
                                                        Timber.e(exc.message)
                                                        // After a failed read the splash stays on screen,
                                                        // with only this toast.
                                                        Toast.makeText(this@SplashActivity, "Unable to log in. Please check your network.", Toast.LENGTH_SHORT).show()
                                                    }
                                                })
                                        return@addOnCompleteListener
                                    }
                                }
                                // Reached when the profile query could not be started; nothing
                                // navigates and the splash stays.
                                Timber.d("FAIL1")

                                return@addOnCompleteListener
                            }
                            Timber.d("FAIL2")
                            Timber.d("User not logged in.")
                            // With no signed-in user, onboarding starts and the splash finishes.
                            startActivity(OBActivity.newIntent(this@SplashActivity))
                            finish()
                        } else {
                            // Shown when the remote minimum exceeds the current build, or when no
                            // remote config instance exists.
                            AlertDialog.Builder(this@SplashActivity, R.style.DorsaliaLightTheme_PermissionRationaleDialog)
                                    .setMessage("This version of Dorsalia is no long supported. Would you like to upgrade?")
                                    .setPositiveButton("Yes") { _, _ ->
                                        val appPackageName = packageName
                                        // Tries the store app through the market scheme first, and
                                        // falls back to the store's web page when no activity
                                        // handles that scheme.
                                        try {
                                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                                        } catch(anfe: ActivityNotFoundException) {
                                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                                        } catch(e: Exception) {
                                            // Any other failure leaves the chosen action undone
                                            // and shows a redirect error in the splash label
                                            // instead.
                                            val loadingLabel: TextView = findViewById(R.id.loadingLabel)
                                            loadingLabel.text = getString(R.string.unable_to_redirect)
                                        }
                                    }
                                    .setNegativeButton("No") { _, _ ->
                                        Toast.makeText(this@SplashActivity, "Please update", Toast.LENGTH_SHORT).show()
                                        // Declining closes the splash, so the app does not go past
                                        // this screen on an unsupported build.
                                        finish()
                                    }
                                    .create()
                                    .show()
                        }
                    }
                }
                    ?.addOnFailureListener(RemoteConfigFailureListener)
    }

    /**
     * Reads a place by id. A successful read goes to PlaceSuccessListener, which retries the id as
     * a slug when no document matches, so the id may be either a document id or a slug. A failed
     * read opens the main screen without finishing the splash.
     */
    internal fun loadPlace(placeId: String, offerId: String?, eventId: String?) {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection("places").document(placeId).get()
                .addOnSuccessListener(PlaceSuccessListener(this, offerId, eventId, firestore, placeId))
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(err: Exception) {
                        Timber.d(err.message)
                        Timber.d("starting main")
                        startActivity(NavActivity.newIntent(this@SplashActivity))
                    }
                })
    }

    /**
     * True when the current build is at least the remote minimum; for example, remote 228 and
     * current 228 gives true.
     */
    private fun checkMinBuild(remote: Long, current: Int): Boolean = (current >= remote)

    /**
     * Routes the launch intent. A url extra is checked first and ends routing; then come a data
     * URI under a valid path, then a data URI with an events segment, and finally the main screen.
     * Only that last fallback finishes the splash here; place routes finish it once the place
     * screen starts.
     */
    private fun gotoNextActivity() {
        Timber.d("gotoNextActivity")
        Timber.d("got a content url: %s", intent?.extras?.get("url"))
        Timber.d("got a content link: %s - %s", intent?.data?.toString(), intent?.data?.lastPathSegment)

        if (intent.extras != null) {
            if (intent.extras!!.get("url") != null) {
                Timber.d("url")
                var offerId: String? = null
                var eventId: String? = null
                var placeId: String? = null
                val deepLink = Uri.parse(intent.extras!!.get("url").toString())
                // Any path with an events segment takes this branch, including
                // places/p1/events/e1, where e1 becomes the event id and the place comes from the
                // event document. placeId and offerId are still null at this point.
                if (deepLink.pathSegments.contains("events")) {
                    Timber.d("url contains event...")
                    eventId = deepLink.lastPathSegment
                    db?.collection("events")
                        ?.document(eventId)
                        ?.get()
                        ?.addOnCompleteListener(EventFetchListener(
                                this, placeId, offerId, eventId))
                } else if (deepLink.pathSegments != null && deepLink.pathSegments.size > 1 &&
                        deepLink.pathSegments.contains("places") && (deepLink.pathSegments.contains("offers") ||
                                deepLink.pathSegments.contains("events"))) {
                    Timber.d("got url its not events...")
                    // The second segment is taken as the place id: places/p1/offers/o1 splits into
                    // places, p1, offers and o1, giving place p1 and offer o1.
                    placeId = deepLink.pathSegments[1]
                    if (deepLink.pathSegments.contains("offers")) {
                        Timber.d("setting mOfferId")
                        offerId = deepLink.lastPathSegment
                    } else if (deepLink.pathSegments.contains("events")) {
                        Timber.d("setting mEventId")
                        eventId = deepLink.lastPathSegment
                    }

                    if (placeId == null) {
                        Timber.d("Starting main")
                        startActivity(NavActivity.newIntent(this))
                        return
                    }
                    Timber.d("gotoPlace")
                    loadPlace(placeId, offerId, eventId)
                } else {
                    // Any other url, for example one with path /p1, is treated as a bare place id
                    // or slug taken from its last segment.
                    Timber.d("setting just mPlaceId")
                    placeId = deepLink.lastPathSegment

                    if (placeId == null) {
                        Timber.d("Starting main")
                        startActivity(NavActivity.newIntent(this))
                        return
                    }
                    Timber.d("gotoPlace")
                    loadPlace(placeId, offerId, eventId)
                }

                return
            }
        }

        var placeId: String? = null
        var offerId: String? = null
        var eventId: String? = null

            if (intent.data != null) {
                val deepLink = intent.data
                var valid = false
                if (!TextUtils.isEmpty(deepLink?.toString())) {
                    for (path in validPaths) {
                        val validPath = String.format("/%s/", path)
                        // A null path becomes the string "null" here, which matches no prefix.
                        if (deepLink?.getPath().toString().startsWith(validPath)) {
                            Timber.d("uri is valid")
                            valid = true
                            break
                        }
                    }
                    if (!valid) {
                        Timber.d("not a valid dorsalia uri: %s", deepLink?.getPath())
                    }
                }
                if (valid) {
                    Timber.d("got a content link: %s - %s", intent.data.toString(), intent.data!!.lastPathSegment)
                    // Same split as for the url extra: places/p1/events/e1 gives place p1 and
                    // event e1, while places/p1 has neither offers nor events and falls through to
                    // its last segment, p1.
                    if (intent.data!!.pathSegments != null && intent.data!!.pathSegments.size > 1 &&
                            intent.data!!.pathSegments.contains("places") && (intent.data!!.pathSegments.contains("offers")
                                    || intent.data!!.pathSegments.contains("events"))) {
                        placeId = intent.data!!.pathSegments[1]
                        if (intent.data!!.pathSegments.contains("offers")) {
                            offerId = intent.data!!.lastPathSegment
                        } else {
                            eventId = intent.data!!.lastPathSegment
                        }
                    } else {
                        placeId = intent.data!!.lastPathSegment
                    }
                    if (placeId == null) {
                        Timber.d("Starting main")
                        startActivity(NavActivity.newIntent(this))
                        return
                    }
                    // Valid links return here whether or not the place is found, so the events
                    // check below never sees them.
                    loadPlace(placeId, offerId, eventId)
                    return
                }
            }

            // Only data URIs outside the valid paths reach this check; for example, with
            // /events/e1 the last segment, e1, is looked up as an event.
            if (intent.data != null && intent.data!!.pathSegments.contains("events")) {
                Timber.d("got an event content link: %s - %s", intent.data.toString(), intent.data!!.lastPathSegment)
                Timber.d("url contains event...")
                eventId = intent.data!!.lastPathSegment
                db?.collection("events")
                        ?.document(eventId)
                        ?.get()
                        ?.addOnSuccessListener(EventSuccessListener(
                                this, eventId))
                        ?.addOnFailureListener(LogFailureListener)
                return
            }

        // Reached when nothing routable was found or there was no link at all; the main screen
        // opens and the splash finishes.
        Timber.d("starting main")
        startActivity(NavActivity.newIntent(this))
        finish()
    }

    /**
     * Wraps the base context with Calligraphy so the layout's views get its font handling.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Receives the outcome of the Play services error dialog shown in onCreate. Only RESULT_OK
     * retries initSplash; any other result leaves the update message showing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {
                    initSplash()
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }

        } catch(e: Exception) {
            // An exception from initSplash's synchronous setup or from the parent handler shows
            // the redirect error in the label.
            val loadingLabel: TextView = findViewById(R.id.loadingLabel)
            loadingLabel.text = getString(R.string.unable_to_redirect)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Injection comes first, because fb is lateinit and throws if it is read before injection.
        DorsaliaApp.dagger.inject(this)

        // Both are set before initSplash is scheduled, because initSplash and its callbacks read
        // them.
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        val gApi = GoogleApiAvailability.getInstance()
        var playServicesGood = false
        val code = gApi.isGooglePlayServicesAvailable(this)
        if (code != ConnectionResult.SUCCESS) {
            // A resolvable error shows the service's own dialog, whose result comes back through
            // onActivityResult. An unresolvable error only changes the label below.
            if (gApi.isUserResolvableError(code)) {
                gApi.getErrorDialog(this, code, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }
        } else {
            playServicesGood = true
        }

        if (playServicesGood) {

            Timber.d("Play services good")
            // The Handler is bound to the main thread's looper, so initSplash runs there about 100
            // ms after onCreate returns.
            val handler = Handler()
            handler.postDelayed({
                initSplash()
            }, 100)
        } else {
            Timber.d("Play services not good")
            findViewById<TextView>(R.id.loadingLabel)?.text = getString(R.string.update_place_services)
            findViewById<TextView>(R.id.loadingLabel)?.setTextColor(
                    ContextCompat.getColor(this, R.color.dorsaliaRedDark))
        }

    }

    companion object {
        /**
         * Request code that the Play services dialog returns with, matched in onActivityResult.
         */
        private var PLAY_SERVICES_RESOLUTION_REQUEST = 34293
    }
}
