/*
 * Runs a four-page onboarding pager: an info page, a team pick, a location-permission page and a
 * city search as fallback. Each fragment reports back through a listener callback, and the
 * activity either moves the pager or, once a location source is known, calls continueAfterSignIn.
 * continueAfterSignIn signs in anonymously and registers AuthStateHandler. The handler fetches or
 * creates the Firestore profile, copies the chosen team under it, then calls gotoMain. The
 * callbacks share state: selectedTeam, dorsaliaLocation and profile must all be set before the
 * auth handler reads them with !!.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.eftimoff.viewpagertransformers.DefaultTransformer
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.data.DorsaliaPrefs
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.DorsaliaLocation
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.controls.FragmentListPagerAdapter
import tv.dorsalia.rabbletv.view.controls.FragmentViewPager
import tv.dorsalia.rabbletv.view.main.NavActivity
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Fragments call the four listener interfaces below; the activity owns every page change, since
 * swiping is turned off in onCreate.
 */
class OBActivity : AppCompatActivity(),
        OBFragmentCity.OBFragmentCityListener,
        OBFragmentInfo.OBFragmentInfoListener,
        OBFragmentLocation.OBFragmentLocationListener,
        OBFragmentTeam.OBFragmentTeamListener{

    /**
     * Passed to requestPermissions in onLocationClicked and matched again in
     * onRequestPermissionsResult to pick out this request's result.
     */
    private val RC_LOCATION_PERMISSION_REQUEST = 8003

    /**
     * Page indices must match the order of addFragment in onCreate.
     */
    private val OB_NAV_INFO = 0
    private val OB_NAV_TEAM = 1
    private val OB_NAV_LOCATION = 2
    private val OB_NAV_CITY = 3

    /**
     * Both are assigned in onCreate, so any method that touches db or auth before onCreate has run
     * throws an uninitialized-property exception.
     */
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth

    private var pagerAdapter : FragmentListPagerAdapter? = null

    /**
     * Kept as fields so the pager adapter holds exactly these instances, in the order that the
     * OB_NAV_ indices assume.
     */
    var infoFrag : OBFragmentInfo ?= null
    var teamFrag : OBFragmentTeam ?= null
    var locationFrag : OBFragmentLocation ?= null
    var cityFrag : OBFragmentCity ?= null

    /**
     * Set only by onTeamClicked; the handler's create branch dereferences it with !!, so that
     * branch throws if no team was picked.
     */
    var selectedTeam : Team ?= null

    /**
     * Built by onCitySelected, onLocationClicked, onTeamClicked or the permission result, then
     * handed to NavActivity in gotoMain.
     */
    var dorsaliaLocation : DorsaliaLocation?= null
    var selectedLocation : Location ?= null
    var prefs : DorsaliaPrefs?= null

    /**
     * Built in continueAfterSignIn after anonymous sign-in succeeds; it is the document written
     * when no profile exists for the uid yet.
     */
    private var profile : Profile?= null

    /**
     * Filled by DorsaliaApp.dagger.inject in onCreate; only its DATA.createProfile call is used
     * here.
     */
    @Inject
    lateinit var FB : FBStore

    companion object {

        /**
         * Builds the explicit intent other screens use to open onboarding.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, OBActivity::class.java)
        }

    }

    /**
     * Runs the profile and team writes after anonymous sign-in. Firebase calls it on registration
     * and on every auth change, so it can run more than once until gotoMain or onDestroy removes it.
     */
    private inner class AuthStateHandler : FirebaseAuth.AuthStateListener {
        /**
         * Looks up profiles/{uid}. If the document exists, it merges selectedTeamId into it;
         * otherwise it creates the profile from the activity's profile field. Either way it then
         * copies the team document into the profile's teams subcollection, and only that final
         * write leads to gotoMain.
         */
        override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
            Timber.d("authStateListener")
            val auth = FirebaseAuth.getInstance()
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this@OBActivity)

            if (auth.currentUser != null) {
                Timber.d("signed in as: %s", auth.currentUser?.uid)
                // Runs every time the handler sees a signed-in user, so the per-user topic may be
                // subscribed more than once; the topic name is "user_" followed by the uid.
                FirebaseMessaging.getInstance().subscribeToTopic("user_" + auth.currentUser!!.uid)

                db.collection("profiles")
                        .document(auth.currentUser!!.uid)
                        .get()
                        .addOnSuccessListener { snapshot ->
                            var prof : Profile ?= null
                            // A null snapshot or a missing document both take the create branch.
                            if(snapshot != null && snapshot.exists()){
                                prof = snapshot.toObject(Profile::class.java)
                                Timber.d("prrofile exists...")

                                if(prof != null) {
                                    // With no selected team, this branch writes nothing and never
                                    // reaches gotoMain, so the user stays on onboarding.
                                    if(selectedTeam != null) {
                                        prof.selectedTeamId = selectedTeam!!.id
                                        db.collection("profiles")
                                                .document(auth.currentUser!!.uid)
                                                .set(prof, SetOptions.merge())//merge so we don't overwrite existing values from FB
                                                .addOnCompleteListener() {
                                                    //now add the team as a followed team
                                                    db.collection("teams")
                                                            .document(selectedTeam!!.id!!)
                                                            .get()
                                                            .addOnSuccessListener { teamSnap ->
                                                                if (teamSnap != null && teamSnap.exists()) {
                                                                    // The whole team document is copied into
                                                                    // profiles/{uid}/teams/{teamId}, keyed by the same
                                                                    // id that was read.
                                                                    val team = teamSnap.toObject(Team::class.java)
                                                                    if (team != null) {
                                                                        db.collection("profiles")
                                                                                .document(auth.currentUser!!.uid)
                                                                                .collection("teams")
                                                                                .document(selectedTeam!!.id!!)
                                                                                .set(team)
                                                                                .addOnCompleteListener {
                                                                                    // Runs whether the set succeeded or failed. A
                                                                                    // missing team document or a failed team fetch never
                                                                                    // gets here and leaves the user on this screen.
                                                                                    gotoMain()
                                                                                }
                                                                    }
                                                                }
                                                            }
                                                }
                                    }
                                }
                            }else{
                                Timber.d("profile does not exist, create")

                                if(profile != null){
                                    // Stamps the new uid onto the profile built in
                                    // continueAfterSignIn, which was created before the uid was
                                    // known.
                                    profile!!.uid = auth.currentUser!!.uid
                                }

                                prof = profile

                                // createProfile emits a Boolean. True continues to the team copy,
                                // false shows the no-profile toast, and an error shows both
                                // toasts.
                                FB.DATA.createProfile(profile!!)
                                        .subscribe({ success ->
                                            if(success){
                                                Timber.d("Created profile: %s", prof?.uid)

                                                //now add the team as a followed team
                                                db.collection("teams")
                                                        .document(selectedTeam!!.id!!)
                                                        .get()
                                                        .addOnSuccessListener { teamSnap ->
                                                            if (teamSnap != null && teamSnap.exists()) {
                                                                val team = teamSnap.toObject(Team::class.java)
                                                                if (team != null) {
                                                                    db.collection("profiles")
                                                                            .document(auth.currentUser!!.uid)
                                                                            .collection("teams")
                                                                            .document(selectedTeam!!.id!!)
                                                                            .set(team)
                                                                            .addOnCompleteListener {
                                                                                gotoMain()
                                                                            }
                                                                }
                                                            }
                                                        }


                                            }else{
                                                // The profile write reported false: nothing further
                                                // is written and the activity stays open.
                                                loginErrorNoProfile()
                                            }
                                        }, { error ->
                                            Timber.e("Error creating profile: %s", error.message)
                                            Toast.makeText(this@OBActivity, "Error creating profile", Toast.LENGTH_SHORT).show()
                                            loginErrorNoProfile()
                                        })



                            }

                            // Runs right after the branch above has started its async work, before
                            // any write completes. In the exists branch prof is the fetched
                            // profile, in the create branch the local one, and it is null if
                            // toObject returned null.
                            firebaseAnalytics.logEvent("login", prof?.loginAnalyticsParams())

                        }.addOnFailureListener{
                            Timber.e("Error fetching profile")
                            // The profile fetch failed; no retry is made, but a later auth change
                            // would run the handler again.
                            loginErrorNoProfile()
                            Toast.makeText(this@OBActivity, "Error fetching profile", Toast.LENGTH_SHORT).show()
                        }
            }

        }

    }

    /**
     * A single instance, so the remove calls in gotoMain and onDestroy detach the same object that
     * addAuthStateListener registered.
     */
    private val authListener = AuthStateHandler()

    private fun hideKeyboard() {
        // Only when a view has focus
        val view = this.currentFocus
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // hideSoftInputFromWindow needs the focused view's window token; with no focused view
            // there is nothing to hide.
            inputManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Requires dorsaliaLocation and its mode to be non-null; the !! throws otherwise. finish() drops
     * onboarding from the back stack.
     */
    private fun gotoMain(){
        // Logs the mode ordinal, e.g. the enum index of SEARCH or CURRENT; a null mode throws here
        // before NavActivity starts.
        Timber.d("gotoMain: %d", dorsaliaLocation!!.mode!!.ordinal)
        startActivity(NavActivity.newIntent(this@OBActivity, dorsaliaLocation!!))
        // Removed before finish so that later auth events cannot rerun the profile and team writes
        // for a closed activity.
        auth.removeAuthStateListener(authListener)
        finish()
    }

    private fun loginErrorNoProfile(){
        Toast.makeText(this@OBActivity, "Unable to create profile for sign in. Please contact Support.", Toast.LENGTH_SHORT).show()
    }

    private fun hasLocationPermission(): Boolean {
        // Checks fine location only; coarse-only access counts as not granted.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Joins the team, city and location paths. An existing user goes straight to NavActivity
     * without the location extra, and this activity is not finished. Otherwise it signs in
     * anonymously and leaves the writes to the auth listener.
     */
    private fun continueAfterSignIn(){
        if(auth.currentUser != null){
            Timber.d("user signed in goto nav")
            startActivity(NavActivity.newIntent(this@OBActivity))
            return
        }else {
            Timber.d("user not signed in, going anon")
            auth.signInAnonymously().addOnCompleteListener{task: Task<AuthResult> ->
                if(task.isSuccessful){
                    Timber.d("user signed in, creating anon profile")

                    // Starts the anonymous profile with "ANONYMOUS" and null as its two
                    // constructor values; the uid is added later by the handler.
                    profile = Profile("ANONYMOUS", null)
                    // Copies only a non-empty team id, so a team with a blank id leaves
                    // selectedTeamId unset.
                    if(selectedTeam?.id != null && !selectedTeam!!.id!!.isNullOrEmpty()) profile!!.selectedTeamId = selectedTeam!!.id

                    // Registered only after sign-in succeeds. Firebase calls the listener once on
                    // registration with the current state, which starts the profile flow
                    // immediately.
                    auth.addAuthStateListener(authListener)
                }
            }
            .addOnFailureListener{ ex: Exception ->
                Timber.e("error: %s", ex.message)
                Toast.makeText(this@OBActivity, "Unable to sign in! Please contact support.", Toast.LENGTH_SHORT).show()
            }
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with Calligraphy before the activity uses it, so its views are
        // inflated through the wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onDestroy() {
        // Paired with addAuthStateListener in continueAfterSignIn, for when gotoMain never runs.
        auth.removeAuthStateListener(authListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        //go back one page in the pager before leaving
        if(findViewById<FragmentViewPager>(R.id.obFragmentPager) != null){
            // Example: on the city page (index 3) Back moves to the location page (2); only on the
            // info page (0) does Back leave the activity.
            if(findViewById<FragmentViewPager>(R.id.obFragmentPager).currentItem > 0) {
                findViewById<FragmentViewPager>(R.id.obFragmentPager).currentItem = findViewById<FragmentViewPager>(R.id.obFragmentPager).currentItem - 1
                return
            }
        }

        super.onBackPressed()
    }

    override fun onCitySelected(location: Location) {
        hideKeyboard()
        // Logs the provider and the coordinates rounded to two decimals.
        Timber.d("Picked city: %s %.02f %.02f", location.provider, location.latitude, location.longitude)
        dorsaliaLocation = DorsaliaLocation()
        dorsaliaLocation!!.setLocation(location)
        dorsaliaLocation!!.mode = DorsaliaLocation.LocationMode.SEARCH
        // Persists the searched location in SEARCH mode; prefs is null only before onCreate has
        // run.
        prefs?.saveLocation(location, DorsaliaLocation.LocationMode.SEARCH)
        continueAfterSignIn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ob)

        DorsaliaApp.dagger.inject(this)

        prefs = DorsaliaPrefs(this)

        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        infoFrag = OBFragmentInfo.newInstance()
        teamFrag = OBFragmentTeam.newInstance()
        locationFrag = OBFragmentLocation.newInstance()
        cityFrag = OBFragmentCity.newInstance()

        pagerAdapter = FragmentListPagerAdapter(supportFragmentManager)
        pagerAdapter!!.addFragment(infoFrag!!)
        pagerAdapter!!.addFragment(teamFrag!!)
        pagerAdapter!!.addFragment(locationFrag!!)
        pagerAdapter!!.addFragment(cityFrag!!)

        // Swiping off means pages change only through the setCurrentItem calls in the listener
        // callbacks and onBackPressed.
        findViewById<FragmentViewPager>(R.id.obFragmentPager).swipePagingEnabled = false
        findViewById<FragmentViewPager>(R.id.obFragmentPager).adapter = pagerAdapter
        // A limit of 3 keeps all four pages alive: the current one plus up to three others.
        findViewById<FragmentViewPager>(R.id.obFragmentPager).setOffscreenPageLimit(3)
        findViewById<FragmentViewPager>(R.id.obFragmentPager).setPageTransformer(true, DefaultTransformer())
    }

    override fun onInfoNextClicked() {
        // The info page always leads to the team page.
        findViewById<FragmentViewPager>(R.id.obFragmentPager).setCurrentItem(OB_NAV_TEAM)
    }

    override fun onLocationClicked() {
        Timber.d("onLocationClicked")
        if(hasLocationPermission()) {
            Timber.d( "location is allowed")
            dorsaliaLocation = DorsaliaLocation()
            dorsaliaLocation!!.mode = DorsaliaLocation.LocationMode.CURRENT
            // CURRENT mode is stored with no coordinates; the activity itself never reads the
            // device position.
            dorsaliaLocation!!.setLocation(null as Location?)
            continueAfterSignIn()
        }else {
            Timber.d( "requesting location permissions")
            // The answer comes back asynchronously in onRequestPermissionsResult under the same
            // request code.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION_PERMISSION_REQUEST)
        }
    }

    override fun onLocationNotNowClicked() {
        Timber.d("onLocationNotNowClicked, going to city Selection")
        // Skips permission entirely and sends the user to the city search page.
        findViewById<FragmentViewPager>(R.id.obFragmentPager).setCurrentItem(OB_NAV_CITY)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults, as when the dialog is cancelled, counts as a denial and goes
            // to the city page.
            if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Unlike onLocationClicked and onTeamClicked, this path also saves CURRENT mode in
                // prefs, with a null location.
                prefs?.saveLocation(null, DorsaliaLocation.LocationMode.CURRENT)
                dorsaliaLocation = DorsaliaLocation()
                dorsaliaLocation!!.mode = DorsaliaLocation.LocationMode.CURRENT
                dorsaliaLocation!!.setLocation(null as Location?)
                continueAfterSignIn()
                return
            } else {
                // On denial the user must pick a city, which then calls onCitySelected.
                findViewById<FragmentViewPager>(R.id.obFragmentPager).setCurrentItem(OB_NAV_CITY)
                return
            }
        }
    }

    override fun onTeamClicked(team: Team) {
        Timber.d("onTeamClicked: %s", team.name)
        hideKeyboard()
        // Stored before any page change, because the auth handler later reads it to write the
        // followed team.
        selectedTeam = team;

        if(selectedTeam != null){
            if(selectedTeam!!.id != null) {
                Timber.d("subscribing team to topic")
                // The topic name is the team id with every '&' removed; a null id skips the
                // subscription but keeps the team selected.
                FirebaseMessaging.getInstance().subscribeToTopic(selectedTeam!!.id!!.replace("&", ""))
            }
        }

        // Without permission the flow goes to the location page; with permission already granted
        // it skips the location and city pages and continues in CURRENT mode.
        if(!hasLocationPermission()){
            Timber.d("location not allowed, go to location selection")
            findViewById<FragmentViewPager>(R.id.obFragmentPager).setCurrentItem(OB_NAV_LOCATION)
        }else{
            Timber.d("location allowed, go next")
            dorsaliaLocation = DorsaliaLocation()
            dorsaliaLocation!!.mode = DorsaliaLocation.LocationMode.CURRENT
            dorsaliaLocation!!.setLocation(null as Location?)
            continueAfterSignIn()
        }

    }

}
