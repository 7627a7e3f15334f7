/*
 * Shows the signed-in user's own profile: name, photo, a live horizontal list of selected teams
 * with six placeholder slots, unread badges for offers and events, and rows for offers, events,
 * bars, feedback, invites, sign-in and logout. onCreate sets up the Firebase services and starts
 * the async profile fetch and badge queries. updateProfileViews is the shared redraw step, run
 * again by onResume, setProfile and refreshProfile, and it attaches the teams adapter that onPause
 * stops. Sub-screens are fragments added over profileFragmentContainer, and each close callback
 * removes its fragment and restores the scroll view and bottom bar. Guest or signed-out actions
 * open LoginActivity with a request code, and onActivityResult routes what comes back to photo
 * upload, a replayed like, editing or a profile reload.
 */
package tv.dorsalia.rabbletv.view.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.login.LoginManager
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask

import io.reactivex.functions.Consumer

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_profile.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.ProfileEvent
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.ImgUtils
import tv.dorsalia.rabbletv.view.dialogs.SearchTeamsDialogFragment
import tv.dorsalia.rabbletv.view.main.EditProfileFragment
import tv.dorsalia.rabbletv.view.main.MyLocationsAdapter
import tv.dorsalia.rabbletv.view.main.MyOffersFragment
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.place.EventFragment
import tv.dorsalia.rabbletv.view.place.Place2Activity
import tv.dorsalia.rabbletv.view.team.SelectedTeamsAdapter

/**
 * Implements the callback interfaces of the location client, the team search dialog, the edit and
 * offers fragments, the event, events and bars fragments and the team adapter. Each of those
 * collaborators hands its events back to this activity through these overrides.
 */
class ProfileActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SearchTeamsDialogFragment.SearchTeamsListener, EditProfileFragment.OnEditProfileListener, MyLocationsAdapter.MyLocationsListener, MyOffersFragment.MyOffersListener, EventFragment.PlaceEventListener, MyBars.PlaceBarListener, MyEvents.ProfileEventsListener, SelectedTeamsAdapter.SelectedTeamsListener {
    /**
     * onConnected and performLogout both check this for null before use. A null client therefore
     * skips the location requests and the Google sign-out.
     */
    private var googleApiClient: GoogleApiClient? = null


    /**
     * These fields hold a like started by a guest, so it can be replayed after login. likePlace
     * being null means there is nothing to replay.
     */
    var likeFromLogin = false
    var likePlace: Place? = null
    /**
     * The list position that goes with a stored like. It is handed back unchanged when the like is
     * replayed, and it may be null.
     */
    var likePosition: Int? = null
    /**
     * Built by updateProfileViews while teamsListening is false. updateSelectedTeamSlots,
     * onTeamClicked and tryRemoveTeam read its item count, its contents and its selected list.
     */
    private var teamsAdapter: SelectedTeamsAdapter? = null

    /**
     * Set by setProfile and refreshProfile. Until the first fetch completes it is null, so
     * isOwnProfile stays false and no name or photo is drawn.
     */
    internal var profile: Profile? = null
    /**
     * fetchProfile fills this with at most six teams, and only when its query returns some.
     * logLike reads it to add one analytics key per team.
     */
    internal var teams: List<Team>? = null

    /**
     * Each fragment field below holds the last instance opened over profileFragmentContainer. Its
     * close callback removes exactly that instance, and a null field means the screen was never
     * opened.
     */
    private var editProfileFragment: EditProfileFragment? = null
    private var myOffersFragment: MyOffersFragment? = null
    /**
     * Kept so that onCloseSearchTeams can dismiss the same dialog that onGotoMyTeamsClicked
     * showed.
     */
    private var searchTeamsDialog: SearchTeamsDialogFragment? = null
    /**
     * Set when an event dialog is shown in onEventClicked, and set back to null after
     * onEventShareClicked dismisses it.
     */
    private var eventFragment: EventFragment? = null
    private var myEventsFragment: MyEvents? = null
    private var myBarsFragment: MyBars? = null

    /**
     * True while teamsAdapter is attached and listening to the teams query.
     */
    private var teamsListening: Boolean = false
    /**
     * This is never null after updateProfileViews assigns it, which the !! before the Edit button
     * relies on.
     */
    private var isOwnProfile: Boolean? = false

    /**
     * Injected in onCreate. likePlace and LikeProfileConsumer load profiles and fan teams and
     * create likes through its DATA member.
     */
    @Inject lateinit var FB: FBStore
    /**
     * These lateinit fields are assigned in onCreate. Kotlin throws
     * UninitializedPropertyAccessException if any of them is read before that.
     */
    internal lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    internal lateinit var analytics: FirebaseAnalytics
    private lateinit var storage: FirebaseStorage

    /**
     * Runs when the Google API client connects. It builds a location request and subscribes this
     * activity as the LocationListener, so any update ends up in onLocationChanged.
     */
    override fun onConnected(bundle: Bundle?) {
        Timber.d("onConnected")
        Timber.d("startGettingLocations")
        val locationRequest = LocationRequest()
        // The interval of 60000 ms means one update per minute. With a 20 m smallest displacement,
        // an update comes only after the device has moved at least 20 metres.
        locationRequest.interval = 60000
        locationRequest.smallestDisplacement = 20f
        // High accuracy asks the fused provider for the most precise fixes it can give.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY


        // Both location calls require the fine-location permission, so they run only when it is
        // granted and the client exists.
        if (this.googleApiClient != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            // Passing this as the listener sends each update to onLocationChanged, which only logs
            // it.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
        }
    }

    /**
     * Left empty, so a suspended connection changes nothing on this screen.
     */
    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

        // A failed connection only shows a toast. Location updates are never requested in that
        // case.
        Toast.makeText(this, "Unable to get location. Some features may not work.", Toast.LENGTH_SHORT).show()
    }

    /**
     * The order matters. Dagger injection comes first so FB is set. auth and db must be assigned
     * before fetchProfile and checkUnreadEvents, because both dereference them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate has to run first. setContentView has to come before any synthetic view
        // property, such as profileClose, is read below.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        DorsaliaApp.dagger.inject(this)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()


        // analytics is used later by the invite and edit click handlers, by logLike and by
        // performLogout.
        analytics = FirebaseAnalytics.getInstance(this)



        // Only uploadProfilePhoto uses storage, to reach the bucket for profile photos.
        storage = FirebaseStorage.getInstance()



        // This call only starts the async load and returns at once. The profile arrives later
        // through setProfile, which redraws the views.
        fetchProfile()
        // Reads every offer document under the user's profile with a single get().
        // OffersUnreadListener then decides whether the offers badge is shown. The !! requires a
        // signed-in user.
        db
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(auth.currentUser!!.uid)
                .collection("offers")
                .get()
                .addOnCompleteListener(OffersUnreadListener(this))


        // Does the same single check for the events subcollection and its badge.
        checkUnreadEvents()

        // At this point the profile has not arrived yet. setProfile calls this method again once
        // it loads.
        updateProfileViews()
        // The close control only finishes the activity. It is the only listener set here;
        // updateProfileViews sets all the others.
        profileClose?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                finish()
            }
        })



    }

    /**
     * Signing out comes first, so a retry starts from a clean session. The finish is delayed 2000
     * ms, which is two seconds, so the toast is seen before the screen closes.
     */
    private fun handleInvalidProfile() {
        Timber.d("Invalid profile..")
        auth.signOut()
        Toast.makeText(this, getString(R.string.invalid_profile_text), Toast.LENGTH_SHORT).show()
        // Handler() uses the looper of the calling thread, which is the UI thread here, so finish
        // runs on the main thread after the delay.
        Handler().postDelayed(object:Runnable{
            override fun run() {
                finish()
            }
        }, 2000)
    }

    /**
     * The badge is shown if any event has read equal to false. This method only ever
     * makes the badge visible and never hides it.
     */
    private fun checkUnreadEvents() {
        // A single get() and not a live listener, so new unread events show up only on the next
        // call. onCreate and event_goback_profile make those calls.
        this.db
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(auth.currentUser!!.uid)
                .collection("events")
                .get()
                .addOnCompleteListener(object: OnCompleteListener<QuerySnapshot> {
                    override fun onComplete(task: Task<QuerySnapshot>) {
                        // A failed query leaves the badge exactly as it was.
                        if (task.isSuccessful) {

                            // Each document is mapped to ProfileEvent. Only an explicit read value
                            // of false counts; true or a missing value leaves the badge alone.
                            val events = task.result.toObjects(
                                    ProfileEvent::class.java
                            )
                            for(event in events){

                                if (event.read == false) {
                                    // The loop does not stop at the first unread event, so any
                                    // later ones only set the same visibility again.
                                    events_new.visibility = View.VISIBLE

                                }
                            }


                        }
                    }
                })
    }
    /**
     * This runs from onCreate, onResume, setProfile and refreshProfile, so each step must be safe
     * to repeat. Click listeners are simply replaced, and the team query is attached only once
     * while listening.
     */
    private fun updateProfileViews() {
        // The user is read once at the top, so the own-profile test works on a single snapshot of
        // the auth state.
        val currentUser = auth.currentUser

        // This is true only when a user is signed in, a profile is loaded, and both uids match. It
        // stays false until fetchProfile delivers the profile, so the Edit button starts hidden.
        isOwnProfile = currentUser != null && profile?.uid != null && currentUser.uid == profile?.uid



        // The invite bar starts the dynamic-link share and logs APP_INVITE with the loaded
        // profile's uid and name. Both values may be null if the profile has not arrived yet.
        Bottom_Bar?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                onInviteFriendClicked()
                val bundle = Bundle()
                bundle.putString("user_uid", profile?.uid)
                bundle.putString("user_displayName",profile?.displayName)
                analytics.logEvent("APP_INVITE", bundle)
            }
        })
        // On every redraw the sign-in and logout rows are switched to match the current user.
        checkIfAnonymous()


        // Opens an email chooser with a fixed recipient, subject and body.
        sectionShareFeedback?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                onShareFeedbackClicked()
            }
        })




        // The offers, events and bars sections all follow the same rule. A guest or signed-out
        // user goes to login with LOGIN_FOR_LIKE_MAIN_RC, and a signed-in user gets the fragment
        // laid over the profile. That login result replays a like only if one was stored.
        YourOffers?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                // The user is read again at click time rather than taken from the outer
                // currentUser. A login that finished after the listener was set is therefore seen.
                val currentUser = auth.currentUser
                if (currentUser != null) {
                    if (currentUser.isAnonymous) {
                        // The login result comes back to onActivityResult under
                        // LOGIN_FOR_LIKE_MAIN_RC. With no stored like, that branch only logs.
                        this@ProfileActivity.startActivityForResult(
                                LoginActivity.newIntent(
                                        this@ProfileActivity,
                                        LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                                ), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                        )
                        return
                    }

                    // A new fragment is added, not replaced, into the container on each tap. The
                    // matching close callback removes it and shows the profile scroll and bottom
                    // bar again.
                    myOffersFragment = MyOffersFragment.newInstance()
                    supportFragmentManager.beginTransaction().add(
                            R.id.profileFragmentContainer,
                            myOffersFragment!!,
                            MyOffersFragment::class.java.canonicalName
                    ).commit()
                    // Hiding the scroll view and the bottom bar leaves only the fragment container
                    // on screen until the matching close callback runs.
                    scroll_profile?.visibility = View.GONE
                    profileFragmentContainer?.visibility = View.VISIBLE
                    Bottom_Bar?.visibility = View.GONE
                } else {
                    this@ProfileActivity.startActivityForResult(
                            LoginActivity.newIntent(
                                    this@ProfileActivity,
                                    LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                            ), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                    )
                }
            }
        })

        YourEvents?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                val currentUser = auth.currentUser
                if (currentUser != null) {
                    if (currentUser.isAnonymous) {
                        this@ProfileActivity.startActivityForResult(
                                LoginActivity.newIntent(
                                        this@ProfileActivity,
                                        LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                                ), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                        )
                        return
                    }

                    // Uses the same overlay steps as offers. event_goback_profile reverses them
                    // and also checks the unread badge again.
                    myEventsFragment = MyEvents.newInstance()
                    supportFragmentManager.beginTransaction().add(
                            R.id.profileFragmentContainer,
                            myEventsFragment!!,
                            MyEvents::class.java.canonicalName
                    ).commit()
                    scroll_profile?.visibility = View.GONE
                    profileFragmentContainer?.visibility = View.VISIBLE
                    Bottom_Bar?.visibility = View.GONE
                } else {
                    this@ProfileActivity.startActivityForResult(
                            LoginActivity.newIntent(
                                    this@ProfileActivity,
                                    LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                            ), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                    )
                }
            }
        })

        YourBars?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                val currentUser = auth.currentUser
                if (currentUser != null) {
                    if (currentUser.isAnonymous) {
                        this@ProfileActivity.startActivityForResult(
                                LoginActivity.newIntent(
                                        this@ProfileActivity,
                                        LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                                ), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                        )
                        return
                    }

                    // Uses the same overlay steps again. bar_backto_profile removes this fragment
                    // and restores the views.
                    myBarsFragment = MyBars.newInstance()
                    supportFragmentManager.beginTransaction().add(
                            R.id.profileFragmentContainer,
                            myBarsFragment!!,
                            MyBars::class.java.canonicalName
                    ).commit()
                    scroll_profile?.visibility = View.GONE
                    profileFragmentContainer?.visibility = View.VISIBLE
                    Bottom_Bar?.visibility = View.GONE
                } else {
                    this@ProfileActivity.startActivityForResult(
                            LoginActivity.newIntent(
                                    this@ProfileActivity,
                                    LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                            ), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC
                    )
                }
            }
        })

        // Logout first asks for confirmation in a dialog. Nothing is signed out until the positive
        // button is pressed.
        sectionLogOut?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                onLogoutClicked()
            }
        })

        // Hide the Edit button if This is not your profile
       profileEdit?.visibility = if (isOwnProfile!!) View.VISIBLE else View.GONE
        // A click on the teams list view opens the team search dialog.
        myTeamsRecycler?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                Timber.d("profileMyTeamsContainer.onClick")
                onGotoMyTeamsClicked()
            }
        })
        // Any exception while the edit flow starts is caught and shown as a toast with its
        // message, so the screen stays open.
        profileEdit?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                try {
                    Timber.d("ProfileEditClicked")
                    onEditProfileClicked()
                    val bundle = Bundle()
                    bundle.putString("user_uid", profile?.uid)
                    bundle.putString("user_displayName",profile?.displayName)
                    analytics.logEvent("edit_profile", bundle)
                } catch (e: Exception) {
                    Toast.makeText(this@ProfileActivity, "E: ${e.message}", Toast.LENGTH_SHORT).show()
                }

            }
        })

        // autoRotate makes Fresco apply the EXIF orientation of the stored image when it draws the
        // profile picture.
        if (profile != null) {
            // The name is set again on every redraw. The image request is rebuilt only when
            // imageUrl is present, so a null URL leaves the view showing whatever it had.
            profileDisplayName?.text = profile?.displayName
            if (profile!!.imageUrl != null) {
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(profile!!.imageUrl))
                        .setRotationOptions(RotationOptions.autoRotate())
                        .build()
                profileImage?.controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).build()
            }
        }

        // Update the team images
        if (!teamsListening) {
            // The teams live under profiles/<uid>/teams for the signed-in user. The !! throws if
            // nobody is signed in.
            val query = this.db
                    .collection(String.format("profiles/%s/teams", auth.currentUser?.uid!!))

            // The options bind the query to the Team class. The adapter then keeps its items in
            // step with the collection as documents are added or removed.
            val options = FirestoreRecyclerOptions.Builder<Team>()
                    .setQuery(query, Team::class.java)
                    .build()

            // A horizontal, non-reversed layout puts the selected teams in one row.
            myTeamsRecycler?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

            teamsAdapter = SelectedTeamsAdapter(this, options)
            myTeamsRecycler?.adapter = teamsAdapter
            // startListening attaches the snapshot listener. onPause calls stopListening on this
            // same adapter instance.
            teamsAdapter?.startListening()
            // The observer is what keeps the six slots in step with live inserts and removals from
            // the Firestore query.
            teamsAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Each insert recounts the placeholder slots from the adapter's new item count.
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeChanged(positionStart, itemCount)
                    updateSelectedTeamSlots()
                }

                // Each removal recounts them as well, so a deleted team frees its placeholder
                // again.
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    super.onItemRangeRemoved(positionStart, itemCount)
                    updateSelectedTeamSlots()
                }
            })
            // This flag stops repeated updateProfileViews calls from building a second adapter and
            // listener. onPause clears it, so the next onResume builds a fresh adapter and starts
            // listening again.
            teamsListening = true
        }
    }

    /**
     * Six placeholder slots sit beside the team list, one for each possible team. Slot i is hidden
     * when the adapter holds more than i teams, and shown otherwise as a button that opens the
     * team search. For example, with two teams, slots 0 and 1 are hidden and slots 2 to 5 stay
     * visible. If there is no adapter yet, all six slots are shown.
     */
    private fun updateSelectedTeamSlots() {
        var i = 0
        // The six slot views are listed in fixed order from the layout, so each list index is also
        // the slot number compared with itemCount.
        val backgrounds = listOf(
                profileSelectedTeamBackground0,
                profileSelectedTeamBackground1,
                profileSelectedTeamBackground2,
                profileSelectedTeamBackground3,
                profileSelectedTeamBackground4,
                profileSelectedTeamBackground5
        )
        for (background in backgrounds) {
            // The post-increment gives the slots the numbers 0 to 5, in the same order as the
            // backgrounds list.
            val slot = i++
            val adapter = teamsAdapter

            // itemCount is read on every pass. For example, with six or more teams every slot is
            // hidden, and with no teams all six are shown.
            if (adapter != null && adapter.itemCount > slot) {
                background.visibility = View.GONE
                background.setOnClickListener(null)
            } else {
                background.visibility = View.VISIBLE
                // A new listener is set on each visible slot on every call. setOnClickListener
                // replaces the previous one, so repeated calls never stack handlers.
                background.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(view: View) {
                        onGotoMyTeamsClicked()
                    }
                })
            }
        }
    }

    /**
     * commitAllowingStateLoss lets the close run even after the state has been saved, where a
     * plain commit would throw.
     */
    fun CloseOffers() {
        scroll_profile?.visibility = View.VISIBLE
        Bottom_Bar?.visibility = View.VISIBLE
        profileFragmentContainer?.visibility = View.GONE

        // A null reference means the offers screen was never opened. In that case only the views
        // are restored.
        if (myOffersFragment != null) {
            supportFragmentManager.beginTransaction().remove(myOffersFragment!!).commitAllowingStateLoss()
        }
    }

    /**
     * A null id, a failed read or a missing document all do nothing. Only a document that maps to
     * a Place opens the place screen.
     */
    override fun OnBarClicked(placeId: String?) {
        if (placeId != null) {
            db.collection("places").document(placeId).get().addOnSuccessListener(object:OnSuccessListener<DocumentSnapshot>{
                override fun onSuccess(snapshot: DocumentSnapshot?) {
                    if (snapshot != null && snapshot.exists()) {
                        val place = snapshot.toObject(Place::class.java)
                        if (place != null) {
                            startActivity(Place2Activity.newIntent(this@ProfileActivity, place, null, null))
                        }
                    }
                }
            })
        }
    }

    /**
     * Removes the bars fragment first and then applies the same three visibility settings as the
     * other close callbacks.
     */
    override fun bar_backto_profile() {
        if (myBarsFragment != null) {
            supportFragmentManager.beginTransaction().remove(myBarsFragment!!).commitAllowingStateLoss()
        }
        scroll_profile?.visibility = View.VISIBLE
        Bottom_Bar?.visibility = View.VISIBLE
        profileFragmentContainer?.visibility = View.GONE
    }


    /**
     * A guest gets the sign-in row, and a real account gets the logout row. With no user at all,
     * the code falls through and shows the logout row.
     */
    fun checkIfAnonymous() {
        if (auth.currentUser != null) {
            val currentUser = auth.currentUser!!

            if (currentUser.isAnonymous) {
                // Guest path: the sign-in row and its divider are shown, and the logout row and
                // its divider are hidden.
                sectionSignIn?.visibility = View.VISIBLE
                sectionSignInDiv?.visibility = View.VISIBLE
                sectionSignOutDiv?.visibility = View.GONE
                sectionLogOut?.visibility = View.GONE
                sectionSignIn?.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(view: View) {
                        // This launch uses startActivity, so no result reaches onActivityResult.
                        // When the user comes back, onResume runs updateProfileViews again.
                        startActivity(LoginActivity.newIntent(this@ProfileActivity, LoginActivity.LOGIN_FOR_PROFILE_RC))
                    }
                })
                return
            }
        }

        // Non-guest path. It also runs when nobody is signed in.
        sectionSignOutDiv?.visibility = View.VISIBLE
        sectionLogOut?.visibility = View.VISIBLE
        sectionSignIn?.visibility = View.GONE
        sectionSignInDiv?.visibility = View.GONE
    }

    /**
     * The profile is reloaded only if an edit fragment was actually opened.
     */
    fun closeEditProfile() {
        scroll_profile?.visibility = View.VISIBLE
        Bottom_Bar?.visibility = View.VISIBLE
        profileFragmentContainer?.visibility = View.GONE

        if (editProfileFragment != null) {
            supportFragmentManager.beginTransaction().remove(editProfileFragment!!).commitAllowingStateLoss()
            refreshProfile()
        }
    }

    /**
     * The unread check runs again after the events list closes, since events may have been marked
     * read there.
     */
    override fun event_goback_profile() {
        if (myEventsFragment != null) {
            supportFragmentManager.beginTransaction().remove(myEventsFragment!!).commitAllowingStateLoss()
        }
        checkUnreadEvents()
        scroll_profile?.visibility = View.VISIBLE
        Bottom_Bar?.visibility = View.VISIBLE
        profileFragmentContainer?.visibility = View.GONE
    }

    /**
     * With no signed-in user, the screen is treated as an invalid profile and closes. Otherwise
     * the profile is loaded first, and then up to six of its teams.
     */
    fun fetchProfile() {
        if (auth.currentUser == null) {
            handleInvalidProfile()
            return
        }
        Timber.d("Fetching profile for %s", auth.currentUser!!.uid)
        val collection = this.db.collection("profiles")
        // A single get() of profiles/<uid>. The listener runs once when the read completes,
        // whether it succeeded or failed.
        collection.document(auth.currentUser!!.uid).get()
                .addOnCompleteListener(object:OnCompleteListener<DocumentSnapshot> {
                    override fun onComplete(profDoc: Task<DocumentSnapshot>) {

                        try {
                            // Reading result throws if the fetch failed. The catch below turns
                            // that into the network toast instead of a crash.
                            if (!profDoc.result.exists()) {
                                handleInvalidProfile()
                                return
                            }

                            // toObject can return null, and a null mapping is also treated as an
                            // invalid profile in the else branch below.
                            val prof = profDoc.result.toObject(Profile::class.java)
                            if (prof != null) {
                                // The profile is stored and drawn before its uid is checked. A
                                // profile with no uid is therefore shown briefly, and then the
                                // user is signed out.
                                setProfile(prof)

                                // After setProfile, profile holds prof, so this tests the uid that
                                // was read from the document.
                                if (profile?.uid == null) {
                                    handleInvalidProfile()
                                }

                                // The teams read is a separate async call. It starts only after a
                                // Profile object has been mapped, and it uses the same signed-in
                                // uid.
                                val profCol = this@ProfileActivity.db.collection("profiles")
                                profCol.document(auth.currentUser!!.uid)
                                        .collection("teams")
                                        .limit(6).get()
                                        .addOnCompleteListener(object:OnCompleteListener<QuerySnapshot>{
                                            override fun onComplete(teamSnaps: Task<QuerySnapshot>) {
                                                if (teamSnaps.isComplete) {
                                                    // teams is replaced only when the query returns at
                                                    // least one team. An empty result keeps whatever
                                                    // list was loaded before.
                                                    if (!teamSnaps.result.isEmpty) {
                                                        teams = teamSnaps.result.toObjects(Team::class.java )
                                                    }
                                                }
                                            }
                                        })


                            } else {
                                handleInvalidProfile()
                            }
                        } catch (e: Exception) {
                            Timber.e(e.message)
                            Toast.makeText(this@ProfileActivity, "Unable to fetch the profile. Please check your network.", Toast.LENGTH_SHORT).show()
                        }

                    }
                })
    }

    /**
     * A guest or signed-out user's like is stored in likePlace and likePosition, and the login
     * screen is opened. onActivityResult replays the like once login returns OK.
     */
    fun likePlace(place: Place, position: Int?) {
        // Logs the place id of every like attempt, replays from login included.
        Timber.d("like: %s", place.id)
        if (auth.currentUser != null) {
            // A signed-in user who is not a guest goes straight on to the like flow.
            val currentUser = auth.currentUser!!
            if (currentUser.isAnonymous) {
                likePlace = place
                likePosition = position
                // This is the same request code the section taps use. Whether the later result
                // replays a like depends only on likePlace being set here.
                this.startActivityForResult(LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_LIKE_MAIN_RC), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC)
                return
            }
            // Only the fact that a profile value was emitted matters. The loaded profile itself is
            // ignored and the analytics event is built from the fields of this activity.
            FB.DATA.getProfile(auth.uid!!).subscribe(LikeProfileConsumer(this, place))
        } else {
            // With no user at all, the like is stored and login is opened in the same way as for a
            // guest.
            likePlace = place
            likePosition = position
            this.startActivityForResult(LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_LIKE_MAIN_RC), LoginActivity.LOGIN_FOR_LIKE_MAIN_RC)
        }
    }

    /**
     * Builds the PLACE_LIKE analytics event from the given place, the profile held by this
     * activity and the teams loaded by fetchProfile. The source and the take and offer flags are
     * fixed values, so only the place, user and team keys change from one like to the next.
     */
    private fun logLike(place: Place) {
        val bundle = Bundle()
        bundle.putString("place_id", place.id)
        bundle.putString("place_name", place.name)
        bundle.putString("user_uid", profile?.uid)
        bundle.putString("source", "home_feed")
        bundle.putString("user_displayName", profile?.displayName)
        // Each team becomes its own key, in list order. For example, three teams give user_team0,
        // user_team1 and user_team2.
        if (teams != null && !teams!!.isEmpty()) {
            var index = 0
            for (team in teams!!) {
                bundle.putString(String.format("user_team%d", index), team.id)
                index++
            }
        }
        bundle.putBoolean("user_offerClaimed", false)
        bundle.putString("user_offerId", null)
        bundle.putBoolean("user_offerRedeemed", false)
        bundle.putBoolean("take_like", true)
        bundle.putBoolean("take_tip", false)
        bundle.putBoolean("take_checkin", false)
        bundle.putString("take_forOfferId", null)
        bundle.putBoolean("take_hasPhoto", false)
        analytics.logEvent("PLACE_LIKE", bundle)
    }


    /**
     * Results are routed by request code, and every branch also needs RESULT_OK. A cancelled
     * result reaches only the super call at the end.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult - requestCode: %d, resultCode: %d", requestCode, resultCode)

        // The photo branch also needs a non-null intent, because the bitmap or URI is read from
        // it.
        if (requestCode == RC_PICK_IMG && resultCode == Activity.RESULT_OK && data != null) {
            // For images from camera, data will be a bitmap extra.
            var bitmap: Bitmap? = data.getParcelableExtra<Bitmap>("data")
            if (bitmap != null) {
                val matrix = Matrix()
                Timber.d("Got a Bitmap - h: %d, w: %d", bitmap.height, bitmap.width)
                // A camera bitmap is uploaded as it arrives, with no EXIF rotation step.
                uploadProfilePhoto(bitmap)
            } else {
                // For images from Photos, data will be a uri.. use decoder and push byte array.
                val uri = data.data
                // The !! means a URI must come back whenever no bitmap extra does.
                Timber.d("Got a URI: %s", uri!!.toString())
                val u: Uri? = data.data
                if (u != null) {
                    // ImgUtils.decodeSampledBitmap supplies the bitmap that the rotation below
                    // starts from.
                    bitmap = ImgUtils.decodeSampledBitmap(this, u)

                    // Any failure in the lookup or the rotation shows a toast. bitmap keeps the
                    // last value it was given, so a bitmap decoded before the failure is still
                    // uploaded below.
                    try {
                        val resolver = contentResolver
                        // The first column of the picked content row is split at its last colon,
                        // and the part after it is used as the MediaStore image id. For example,
                        // "image:42" gives "42". With no colon, lastIndexOf returns -1, so the
                        // whole string is kept.
                        val cursor = resolver.query(u, null, null, null, null)
                        cursor.moveToFirst()
                        val imageId = cursor.getString(0)
                        val idStart = imageId.lastIndexOf(":") + 1
                        val documentId = imageId.substring(idStart)
                        cursor.close()
                        // The image row is looked up in MediaStore by that id to get a file path,
                        // which ExifInterface needs in order to read the orientation tag.
                        val cursor2 = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                                MediaStore.Images.Media._ID + " = ? ", arrayOf(documentId), null)

                        cursor2.moveToFirst()
                        // The DATA column of a MediaStore image row holds its file path.
                        val path = cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.Media.DATA))
                        cursor2.close()

                        val exif = ExifInterface(path)
                        // EXIF orientation defaults to 1, which means upright. Values 6, 8 and 3
                        // rotate by 90, 270 and 180 degrees. Any other value, mirrored ones
                        // included, leaves the matrix as identity.
                        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        val matrix = Matrix()
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                        }
                        // createBitmap applies the matrix to the whole bitmap. An identity matrix
                        // keeps the pixels unchanged, and the filter flag smooths rotated output.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    } catch (e: Exception) {
                        Toast.makeText(this, "Error selecting file for upload!", Toast.LENGTH_SHORT).show()
                    }

                } else {
                    bitmap = null
                }

                // The upload runs only when some bitmap was produced, either decoded or rotated.
                if (bitmap != null) {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)

                    uploadProfilePhoto(bitmap)
                }
            }


        } else if (requestCode == LoginActivity.LOGIN_FOR_LIKE_MAIN_RC && resultCode == Activity.RESULT_OK) {
            Timber.d("login for like: OK")
            // With no stored like, the login result is only logged.
            if (likePlace != null) {
                Timber.d("likePlace not null")
                // The stored like is replayed 200 ms later, with likeFromLogin set so the repeat
                // can be told apart from a direct tap.
                Handler().postDelayed(object:Runnable{
                    override fun run() {
                        this@ProfileActivity.likeFromLogin = true
                        // If the user is now signed in and not a guest, this goes on to the like
                        // flow. If the user is still a guest, the like is stored again and login
                        // opens once more.
                        likePlace(this@ProfileActivity.likePlace!!, this@ProfileActivity.likePosition)
                    }
                }, 200)
            } else {
                Timber.d("likePlace null")
            }
        } else if (requestCode == LoginActivity.LOGIN_FOR_EDIT_RC && resultCode == Activity.RESULT_OK) {
            // After a successful login for editing, the edit flow starts again with the newly
            // signed-in user.
            onEditProfileClicked()
        } else if (requestCode == LoginActivity.LOGIN_FOR_PROFILE_RC && resultCode == Activity.RESULT_OK) {
            // After a successful login from the profile path, the whole profile is fetched again,
            // along with its teams.
            fetchProfile()
        }
        // super is called last, so results are still passed on to fragments after the branches
        // above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The storage path is user/<uid>/profile/<uuid>_<yyyyMMdd_HHmmss>.jpeg. The random UUID keeps
     * two uploads in the same second from overwriting each other. Success only triggers
     * refreshProfile; this method does not write the profile's imageUrl itself.
     */
    private fun uploadProfilePhoto(bmp: Bitmap) {
        // The auth instance is read again here. A signed-out user gets only a warning log and no
        // upload.
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user != null) {
            val storageRef = storage
                    .getReferenceFromUrl(String.format("gs://%s", "storage-bucket.example"))
            // Locale.US keeps the timestamp digits and format the same whatever the device locale
            // is.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

            val fileRef = storageRef.child("user/" + user.uid + "/profile/" + UUID.randomUUID() + "_" + timeStamp + ".jpeg")
            val baos = ByteArrayOutputStream()
            // The JPEG is encoded at quality 100, which is the maximum, so file size is not
            // reduced here.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)


            // putBytes uploads the whole encoded array as one task. A failure shows a toast, and
            // success goes to UploadCompleteListener.
            val task = fileRef.putBytes(baos.toByteArray())
            task
                    .addOnFailureListener(object:OnFailureListener{
                        override fun onFailure(exception: Exception) {
                            Timber.w("Upload failed.")

                            Toast.makeText(this@ProfileActivity, "There was a problem with your upload. Please try again.", Toast.LENGTH_SHORT).show()

                        }
                    })
                    .addOnSuccessListener(UploadCompleteListener(this))
        } else {
            Timber.w("Not logged in to upload..")
        }
    }

    /**
     * The selected team is ignored here. The slots are recounted from the adapter instead.
     */
    override fun onCloseSearchTeams(team: Team) {
        if (searchTeamsDialog != null) {
            searchTeamsDialog!!.dismiss()
        }

        updateSelectedTeamSlots()
    }

    /**
     * Delegates to closeEditProfile, which removes the edit fragment and reloads the profile.
     */
    override fun onEditProfileCloseClicked() {

        closeEditProfile()
    }

    /**
     * Updates from the request made in onConnected arrive here and are only logged.
     */
    override fun onLocationChanged(location: Location?) {
        Timber.d("onLocationChanged")
    }

    /**
     * A save in the edit fragment reloads the profile from Firestore, and that load redraws the
     * views.
     */
    override fun onProfileEdited() {
        refreshProfile()
    }

    /**
     * The picker needs camera, storage read and storage write permissions all granted. The chooser
     * offers the gallery, with the camera capture added as an extra option. If any permission is
     * missing, the rationale dialog is shown instead.
     */
    override fun onEditProfileImageClicked() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Timber.d("Already have camera/sd perm")
            Timber.d("startImageSelection")
            val galleryIntent = Intent()
            galleryIntent.type = "image/*"
            galleryIntent.action = Intent.ACTION_GET_CONTENT

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            val chooserIntent = Intent.createChooser(galleryIntent, "Take or select a photo")
            // EXTRA_INITIAL_INTENTS puts the camera capture at the front of the chooser, beside
            // the gallery apps.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Intent>(cameraIntent))

            // The result comes back under RC_PICK_IMG. A camera capture started without an output
            // URI returns its bitmap in the data extra, which onActivityResult checks first.
            startActivityForResult(chooserIntent, RC_PICK_IMG)
        } else {
            // The dialog's two buttons are handled by the permission listener classes at the end
            // of this class.
            val builder = AlertDialog.Builder(this@ProfileActivity, R.style.DorsaliaLightTheme_PermissionRationaleDialog)
                    .setMessage(R.string.permission_rationale_camera_request)
                    .setPositiveButton("Allow", CameraPermissionYesListener(this))
                    .setNegativeButton("No", CameraPermissionNoListener(this))
            val dialog = builder.create()
            dialog.show()
        }
    }


    /**
     * Left empty, so this callback has no effect on this screen.
     */
    override fun onExplorePlacesClicked() {

    }

    /**
     * The merge write only sets read and keeps every other field of the event document. The event
     * is then re-read and shown in a dialog only if the document still exists.
     */
    override fun onEventClicked(event: ProfileEvent)  {
        val data = HashMap<String, Any>()
        data["read"] = true
        db.collection(FBStore.COLLECTIONS.profiles.name)
                .document(auth.currentUser!!.uid)
                .collection("events")
                .document(event.id!!)
                .set(data, SetOptions.merge())
        if (event.id != null) {
            FirebaseFirestore
                    .getInstance()
                    .collection(FBStore.COLLECTIONS.profiles.name)
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .collection("events")
                    .document(event.id!!)
                    .get()
                    .addOnCompleteListener(object:OnCompleteListener<DocumentSnapshot>{
                        override fun onComplete(eventDoc: Task<DocumentSnapshot>) {
                            if (eventDoc.result != null && eventDoc.result.exists()) {
                                // The document is mapped as Event, not ProfileEvent, and given the
                                // document id. EventFragment and shareEvent both rely on that id.
                                val ev = eventDoc.result.toObject(Event::class.java)
                                ev!!.id = eventDoc.result.id
                                eventFragment = EventFragment.newInstance(ev)
                                // The dialog instance is kept so that onEventShareClicked can
                                // dismiss it.
                                eventFragment!!.show(supportFragmentManager, EventFragment::class.java.canonicalName)
                            }
                        }
                    })

        }
    }

    /**
     * Redraws the views. After onPause has cleared teamsListening, it also builds and attaches a
     * fresh teams adapter.
     */
    override fun onResume() {
        super.onResume()
        updateProfileViews()
    }

    /**
     * stopListening pairs with the startListening in updateProfileViews. Resetting the flag makes
     * onResume attach a new adapter.
     */
    override fun onPause() {
        super.onPause()
        if (teamsListening) {
            teamsAdapter?.stopListening()
            teamsListening = false
        }
    }

    /**
     * Only an offer whose profile entry carries a place opens the place screen, and the offer id
     * is passed along to it.
     */
    override fun onShowOfferClicked(offer: Offer, profileOffer: ProfileOffer) {
        if(profileOffer.place!=null) {
            var place = profileOffer.place!!
            startActivity(
                    Place2Activity.newIntent(
                            this, place, null, null, offer.id, null
                    )
            )
        }
    }

    /**
     * Left empty, so redeeming does nothing on this screen.
     */
    override fun onRedeemOfferClicked(offer: Offer) {

    }


    /**
     * Tapping a team that is already in the adapter removes it, subject to the one-team minimum.
     * Tapping anything else, or tapping when there is no id or adapter, opens the team search.
     */
    override fun onTeamClicked(team: Team) {
        val tmId = team.id
        val adapter = teamsAdapter
        if (tmId != null && adapter != null) {
            if (adapter.contains(tmId)) {
                tryRemoveTeam(team)
                return
            }
        }


        this.onGotoMyTeamsClicked()
    }

    /**
     * The adapter reports a change, so the placeholder slots are recounted.
     */
    override fun onTeamsChanged() {
        updateSelectedTeamSlots()
    }

    override fun onUseMyTeamsSelected() {

    }

    /**
     * This is the offers fragment's close callback. CloseOffers restores the views and removes the
     * fragment.
     */
    override fun onYourOffersclosed() {


        this.CloseOffers()

    }

    /**
     * The share finishes asynchronously, but the event dialog is dismissed and forgotten at once
     * without waiting for it.
     */
    override fun onEventShareClicked(event: Event)  {
        shareEvent(event)
        if (eventFragment != null) {
            eventFragment!!.dismiss()
        }
        eventFragment = null
    }

    override fun onEventSaveClicked(event: Event) {
        TODO("not implemented")
    }

    /**
     * A place without an id is ignored. Otherwise its document is read, and
     * PlaceLookupSuccessListener opens the place or creates it.
     */
    override fun onLocationClicked(place: Place?) {
        if (place != null && place.id != null) {
            val placeId = place.id!!
            db.collection("places").document(placeId).get().addOnSuccessListener(PlaceLookupSuccessListener(this, placeId))
        }
    }

    /**
     * Guests and signed-out users go to login with LOGIN_FOR_EDIT_RC, and onActivityResult calls
     * this method again when login succeeds. For a signed-in user the profile is read fresh from
     * Firestore rather than taken from the held profile field, and the edit fragment is then laid
     * over the container.
     */
    fun onEditProfileClicked() {
        Timber.d("onEditProfileClicked")
        val currentUser = auth.currentUser
        if (currentUser != null) {
            if (currentUser.isAnonymous) {
                this@ProfileActivity.startActivityForResult(LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_EDIT_RC), LoginActivity.LOGIN_FOR_EDIT_RC)
                return
            }
            Timber.d("signed in")
            val profiles = this.db.collection("profiles")
            profiles.document(auth.currentUser!!.uid).get()
                    .addOnCompleteListener( object:OnCompleteListener<DocumentSnapshot> {
                        override fun onComplete(profileDoc: Task<DocumentSnapshot>) {
                            Timber.d("comp fetch")
                            try {
                                // Reading result throws when the read failed, and the catch below
                                // turns that into a network toast.
                                if (!profileDoc.result.exists()) {
                                    Timber.d("prof dne")

                                    Toast.makeText(this@ProfileActivity, "Error getting profile", Toast.LENGTH_SHORT).show()
                                    return
                                }
                                Timber.d("prof exists")

                                val prof = profileDoc.result.toObject(Profile::class.java)
                                if (prof != null) {
                                    Timber.d("gotoEditProfile: %s", prof.toString())
                                    editProfileFragment = EditProfileFragment.newInstance(prof)
                                    // The fragment is added, not replaced. closeEditProfile
                                    // removes this exact instance through editProfileFragment.
                                    supportFragmentManager.beginTransaction().add(R.id.profileFragmentContainer, editProfileFragment!!, EditProfileFragment::class.java.canonicalName).commit()
                                    scroll_profile?.visibility = View.GONE
                                    Bottom_Bar?.visibility = View.GONE
                                    profileFragmentContainer?.visibility = View.VISIBLE
                                }
                            } catch (e: Exception) {
                                Timber.e(e.message)
                                Toast.makeText(this@ProfileActivity, "Unable to fetch profile . Please check your network.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                    .addOnFailureListener( object:OnFailureListener {
                        override fun onFailure(e: Exception) {
                            Timber.d("prof err: %s", e.message)
                            Toast.makeText(this@ProfileActivity, String.format("Error getting profile: %s", e.message), Toast.LENGTH_SHORT).show()
                        }
                    })
        } else {
            this@ProfileActivity.startActivityForResult(LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_EDIT_RC), LoginActivity.LOGIN_FOR_EDIT_RC)
        }
    }

    /**
     * The negative button only dismisses the dialog. The positive one dismisses it and then runs
     * performLogout.
     */
    fun onLogoutClicked() {
        val listener = object:DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    DialogInterface.BUTTON_POSITIVE -> {
                        dialog.dismiss()
                        performLogout()
                    }
                }
            }
        }
        AlertDialog.Builder(this).setMessage("Are you sure?")
                .setPositiveButton("Logout", listener)
                .setNegativeButton("Not now", listener)
                .setTitle("Logout")
                .show()
    }

    /**
     * The session is signed out of Google (when that client is connected), Firebase and the
     * Facebook login. NEW_TASK together with CLEAR_TASK clears the back stack, so Back cannot
     * return to this screen.
     */
    private fun performLogout() {
        // The logout event is logged while the user is still signed in.
        analytics.logEvent("logout", null)
        if (googleApiClient != null && googleApiClient!!.isConnected) {
            Auth.GoogleSignInApi.signOut(googleApiClient)
        }
        FirebaseAuth.getInstance().signOut()
        // Clears the Facebook login session as well, so no provider session is left behind.
        LoginManager.getInstance().logOut()
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * message/rfc822 as the type narrows the chooser to apps that can send email.
     */
    fun onShareFeedbackClicked(){
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@app.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Barscout Feedback"))
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("Here's what I think about Barscout...."))
        emailIntent.setType("message/rfc822")
        startActivity(Intent.createChooser(emailIntent, "Send Email With"))


    }

    /**
     * A new dialog is created on each call. onCloseSearchTeams dismisses the one stored here.
     */
    fun onGotoMyTeamsClicked() {
        Timber.d("onGotoMyTeamsClicked")
        searchTeamsDialog = SearchTeamsDialogFragment.newInstance()
        searchTeamsDialog?.show(supportFragmentManager, SearchTeamsDialogFragment::class.java.canonicalName)
    }

     /**
      * If the short link is built, the share text carries it. If building fails,
      * ShareFallbackFailureListener shares the plain web host link instead. An unsuccessful
      * completion alone shares nothing.
      */
     fun onInviteFriendClicked() {
        // Nothing waits for this chain. The two listeners alone decide which text gets shared.
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://app.example?utm_source=android&utm_medium=android&utm_campaign=app"))
                .setDynamicLinkDomain(getString(R.string.dorsalia_fb_domain))
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(
                        DynamicLink.IosParameters.Builder(getString(R.string.dorsalia_ios_namespace))
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .build()
                )
                .buildShortDynamicLink()
                .addOnCompleteListener(ShortLinkShareListener(this, "Check out Barscout - %s" ))
                .addOnFailureListener(ShareFallbackFailureListener(this, "Check out Barscout - %s"))


    }

    /**
     * Used by both invite listeners. It opens a plain-text ACTION_SEND chooser carrying the given
     * message.
     */
    private fun sendShareIntent(message: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "New Sports Bar App I Found")
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(Intent.createChooser(sendIntent, "Sharing Barscout..."))
    }

    /**
     * The result is applied only when the document exists. Otherwise the current profile and views
     * stay as they are.
     */
    fun refreshProfile() {
        // profile is set to whatever toObject returns. If that is null, updateProfileViews then
        // hides the Edit button and leaves the name as it was.
        this.db.collection("profiles").document(auth.currentUser!!.uid).get()
                .addOnCompleteListener(object: OnCompleteListener<DocumentSnapshot> {
                    override fun onComplete(profileDoc: Task<DocumentSnapshot>) {
                        if (profileDoc.result.exists()) {
                            profile = profileDoc.result.toObject(Profile::class.java)
                            updateProfileViews()
                        }
                    }
                })
    }

    /**
     * Stores the profile and redraws. Because fetchProfile calls this, it is the step that first
     * shows the Edit button on the user's own profile.
     */
    fun setProfile(inProfile: Profile) {
        this.profile = inProfile
        updateProfileViews()
    }

    fun shareEvent(event: Event) {
        // The link points at /events/<id> on the web host. String.format writes a null id as the
        // text null.
        val eventLink = String.format("https://%s/events/%s?utm_source=android&utm_medium=android&utm_campaign=event", getString(R.string.dorsalia_web_host), event.id)
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink().setLink(Uri.parse(eventLink))
                .setDynamicLinkDomain(getString(R.string.dorsalia_fb_domain))
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(
                        DynamicLink.IosParameters.Builder(getString(R.string.dorsalia_ios_namespace))
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .build()
                )
                .buildShortDynamicLink()
                .addOnCompleteListener(object:OnCompleteListener<ShortDynamicLink> {
                    override fun onComplete(task: Task<ShortDynamicLink>) {
                        // Only a successful build is shared. An unsuccessful completion shows the
                        // error toast instead.
                        if (task.isSuccessful) {
                            val shareLink = "Hey, check out this event.\n%s"

                            // The short link fills the %s after the newline in the message.
                            val message = String.format(shareLink, task.result.shortLink)
                            val sendIntent = Intent()
                            sendIntent.action = Intent.ACTION_SEND
                            sendIntent.type = "text/plain"
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Barscout Event..")

                            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
                            this@ProfileActivity.startActivity(Intent.createChooser(sendIntent, "Sharing Barscout Event..."))
                        } else {
                            // Display some sort of error message
                            Toast.makeText(this@ProfileActivity, "Sorry, there was an error sharing this event.", Toast.LENGTH_SHORT).show()
                        }
                    }

                })
                .addOnFailureListener(object:OnFailureListener{
                    override fun onFailure(e: Exception) {
                        Toast.makeText(this@ProfileActivity, "Sorry, there was an error sharing this event.", Toast.LENGTH_SHORT).show()
                    }
                })
    }



    /**
     * The user must keep at least one team. Removal is refused when the adapter holds exactly one
     * selected team. If the adapter or its list is null, the removal goes ahead.
     */
    fun tryRemoveTeam(team: Team) {
        val selectedTeams = teamsAdapter?.selectedTeams
        if (selectedTeams != null && selectedTeams.size == 1) {
            Toast.makeText(this, "You must have at least one team!", Toast.LENGTH_SHORT).show()
            return
        }
        if (db == null) {
            db = FirebaseFirestore.getInstance()
        }
        if (auth == null) {
            auth = FirebaseAuth.getInstance()
        }
        // Remove the team from the user's teams collection
        db
                .collection(FBStore.COLLECTIONS.profiles.name)
                .document(auth.currentUser!!.uid)
                .collection("teams")
                .document(team.id!!).delete()
                .addOnSuccessListener(object:OnSuccessListener<Void>{
                    override fun onSuccess(aVoid: Void?) {
                        Timber.d("removed my team: %s", team.id)
                        // The slots are refreshed here only after the delete succeeds. A failed
                        // delete leaves both the slots and the topic subscription unchanged.
                        updateSelectedTeamSlots()
                        if (team.id != null && team.id!!.length > 0) {
                            // The messaging topic name is the team id with every "&" removed. For
                            // example, "a&b" becomes topic "ab". The length check above keeps an
                            // empty id from being passed as a topic.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(team.id!!.replace("&", ""))
                        }
                    }
                })



    }

    companion object {

        /**
         * These request codes must stay distinct from each other and from the LoginActivity codes.
         * onActivityResult tells results apart only by request code.
         */
        private const val RC_PICK_IMG = 4544
        private const val RC_CAMERA_SD_REQUEST = 2120
        private const val RC_LOCATION_PERMISSION_REQUEST = 4003

        /**
         * Builds a plain intent with no extras. The screen always loads the signed-in user's own
         * profile.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ProfileActivity::class.java)
        }
    }



    //region Inner Classes
    inner class PlaceLookupSuccessListener  internal constructor(private val activity: ProfileActivity, private val placeId: String) : OnSuccessListener<DocumentSnapshot> {

        /**
         * An existing place document opens the place screen. A missing one is created from the
         * id and opened once it has been read back with a name.
         */
        override fun onSuccess(snapshot: DocumentSnapshot?) {
            // Only a document that exists and maps to a Place opens the place screen. A mapping
            // that returns null does nothing.
            if (snapshot != null && snapshot.exists()) {
                snapshot.toObject(Place::class.java)?.let {
                    startActivity(Place2Activity.newIntent(this@ProfileActivity, it, null, null, null, null))
                }
            } else {
                val newPlace = Place(placeId)
                // Writes the new place document. If the write fails, the user sees "Unable to find
                // place".
                db
                    .collection("places")
                    .document(placeId)
                    .set(newPlace)
                    .addOnCompleteListener { setTask ->
                        if (setTask.isSuccessful) {
                            // Read the new place again after a short delay and open it once it has a name
                            Handler().postDelayed({
                                // registration is declared before the listener is attached, so the
                                // listener can remove itself later.
                                var registration: ListenerRegistration? = null
                                registration = db
                                    .collection("places")
                                    .document(placeId)
                                    .addSnapshotListener { docSnapshot, exc ->
                                        if (docSnapshot != null && docSnapshot.exists()) {
                                            docSnapshot.toObject(Place::class.java)?.let {
                                                // Snapshots without a name keep the listener
                                                // attached. The first snapshot that has a name
                                                // removes it and opens the place once.
                                                if (it.name != null) {
                                                    registration?.remove()
                                                    startActivity(
                                                        Place2Activity.newIntent(
                                                            this@ProfileActivity,
                                                            it,
                                                            null,
                                                            null,
                                                            null,
                                                            null
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                            }, 2000)
                        }
                    }
                    .addOnFailureListener { failEx ->
                        Toast.makeText(
                            this@ProfileActivity, "Unable to find place",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
            }
        }
    }

    /**
     * This logs how many offer documents were read, and only on success. Any unread offer shows
     * the new-offers badge.
     */
    inner class OffersUnreadListener internal constructor(private val activity: ProfileActivity) : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(task: Task<QuerySnapshot>) {
            if (task.isSuccessful) {
                Timber.d("offers: %d", task.result.size())
                for (o in task.result.toObjects(ProfileOffer::class.java)) {
                    // false == o.read holds only for an explicit false, so a missing read value
                    // never shows the badge.
                    if (false == o.read) {
                        // The view is looked up on every match. The badge is only ever shown here
                        // and never hidden.
                        val offNew = findViewById<ImageView>(R.id.offers_new)
                        offNew.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The uploaded photo's download URL goes to the edit profile screen, and refreshProfile
     * redraws the screen with the stored imageUrl after an upload finishes.
     */
    inner class UploadCompleteListener internal constructor(private val activity: ProfileActivity) : OnSuccessListener<UploadTask.TaskSnapshot> {

        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            Timber.d("Upload complete")

            // Each ?. step skips the download URL lookup when the metadata or reference is
            // missing. refreshProfile below runs in every case.
            taskSnapshot?.metadata?.reference?.downloadUrl?.addOnSuccessListener { uri ->
                Timber.d("Adding DorsaliaMedia Photo: %s", uri)
                // editProfileFragment is null unless the edit screen was opened, and in that case
                // the URL is not passed anywhere.
                editProfileFragment?.setProfileUploadedUrl(uri.toString())
            }
            this.activity.refreshProfile()
        }
    }

    /**
     * Creates a like for the stored place when the loaded profile has none for it yet and has
     * teams, then logs it.
     */
    inner class LikeProfileConsumer internal constructor(private val activity: ProfileActivity, private val place: Place) : Consumer<Profile> {

        override fun accept(prof: Profile?) {
            if (prof != null) {
                Timber.d("profile not null for like")
                // Both listeners answer once, so a later change to the likes or the teams creates no
                // further like.
                var likesRegistration: ListenerRegistration? = null
                // Matches takes that are likes, for this place, by this fan. A single existing
                // match means no new like is created.
                likesRegistration = db
                    .collection("takes")
                    .whereEqualTo("like", true)
                    .whereEqualTo("place.id", place.id)
                    .whereEqualTo("fan.uid", prof.uid!!)
                    .addSnapshotListener { likesSnap, exLikes ->
                        likesRegistration?.remove()

                        exLikes?.run {  Timber.e("exc: message - %s", this.message) }

                        // A failed query gives a null snapshot, which is handled the same as no
                        // likes, so a like may still be created.
                        if (likesSnap == null || likesSnap.isEmpty) {
                            Timber.d("creating like...")

                            // getFanTeams emits a node, and that node is read once through a
                            // snapshot listener for the fan's teams.
                            FB.DATA.getFanTeams(prof.uid!!)
                            .subscribe { fanTeamNode ->
                                var teamsRegistration: ListenerRegistration? = null
                                teamsRegistration = fanTeamNode.addSnapshotListener { teamsSnap, exTeams ->
                                    teamsRegistration?.remove()
                                    if (exTeams != null) {
                                        Timber.w("exc: %s", exTeams.message)
                                    }

                                    // size is null when the snapshot is null. A null size and a
                                    // count of zero both skip creating the like.
                                    val teamCount = teamsSnap?.documents?.size

                                    if (teamsSnap != null && teamCount != null && teamCount > 0) {
                                        val teams = teamsSnap.toObjects(Team::class.java)
                                        Timber.d("got teams: %s", teams)

                                        // createLike emits a Boolean. Only true shows the success
                                        // toast; false or null shows the problem toast.
                                        FB.DATA.createLike(Like(prof, place, teams)).subscribe {
                                            if(it!=null && it){
                                                Timber.d("really creating like")
                                                Toast.makeText(
                                                    this@ProfileActivity,
                                                    String.format("Liked %s", place.name),
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                                // Only a like replayed after login restarts the
                                                // screen. 500 ms later the activity finishes and
                                                // starts again with the same intent, so the profile
                                                // reloads under the new login.
                                                if (likeFromLogin) {
                                                    likeFromLogin = false
                                                    Handler().postDelayed({
                                                        val currIntent = intent
                                                        finish()
                                                        startActivity(currIntent)
                                                    },500)
                                                }
                                            }
                                            else{
                                                Toast.makeText(
                                                    this@ProfileActivity,
                                                    String.format("Problem liking %s", place.name),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                        // logLike is called outside the createLike callback, so
                                        // the analytics event does not depend on whether the like
                                        // succeeded.
                                        this.activity.logLike(this.place)
                                    }
                                }
                            }
                        }
                    }
            } else {
                Timber.d("profile null for like")
            }
        }
    }

    /**
     * The permissions are requested under RC_CAMERA_SD_REQUEST. Granting them does not open the
     * picker, so the user has to tap again.
     */
    class CameraPermissionYesListener internal constructor(private val activity: ProfileActivity) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            Timber.d("Camera/SD perm: yes")
            ActivityCompat.requestPermissions(this.activity,
                    arrayOf(Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    RC_CAMERA_SD_REQUEST)
        }
    }

    inner class CameraPermissionNoListener internal constructor(private val activity: ProfileActivity) : DialogInterface.OnClickListener {

        /**
         * Dismisses the dialog and explains why access is needed. No permission is requested on
         * this path.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            Timber.d("Camera/SD perm: no")
            Toast.makeText(this@ProfileActivity, "Allow access to upload images", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The format must contain exactly one %s, which is filled with the short link.
     */
    class ShortLinkShareListener internal constructor(private val activity: ProfileActivity, private val format: String) : OnCompleteListener<ShortDynamicLink> {

        override fun onComplete(task: Task<ShortDynamicLink>) {
            if (task.isSuccessful) {
                // sendShareIntent then opens the share chooser with the completed text.
                this.activity.sendShareIntent(String.format(this.format, task.result.shortLink))
            }
        }
    }

    // Shares the plain web link when the short link cannot be built.
    class ShareFallbackFailureListener internal constructor(private val activity: ProfileActivity, private val format: String) : OnFailureListener {

        override fun onFailure(e: Exception) {
            this.activity.sendShareIntent(String.format(this.format, "https://" + this.activity.getString(R.string.dorsalia_web_host)))
        }
    }

    // endregion

}
