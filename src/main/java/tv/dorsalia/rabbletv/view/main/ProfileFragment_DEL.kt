/*
 * Shows a user's profile screen: name and photo, a horizontal row of the signed-in user's teams,
 * and a two-column grid of up to four places, all fed by Firestore queries. Taps are handed to the
 * hosting activity through ProfileFragmentListener. updateViews does all the view binding, but
 * only while the fragment is visible, and it builds the two Firestore adapters once per resume,
 * guarded by teamsLoaded. onPause stops those adapters and clears the flag, so each onResume
 * builds new ones. Team list changes re-run updateTeamBackgrounds. Tapping a selected team deletes
 * it from Firestore unless it is the last one.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Take
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.team.SelectedTeamsAdapter

/**
 * The host activity must implement ProfileFragmentListener, or onAttach throws.
 */
class ProfileFragment_DEL : Fragment(), SelectedTeamsAdapter.SelectedTeamsListener, MyLocationsAdapter.MyLocationsListener {
    companion object {

        private const val ARG_PROFILE = "ARG_PROFILE"
        private const val ARG_LOCATION_LAT = "ARG_LOCATION_LAT"
        private const val ARG_LOCATION_LON = "ARG_LOCATION_LON"

        /**
         * Only the profile is put into the arguments, so the location keys stay unset. The user
         * location then comes from setUserLocation.
         */
        fun newInstance(profile: Profile): ProfileFragment_DEL {
            val fragment = ProfileFragment_DEL()
            val args = Bundle()
            args.putParcelable(ARG_PROFILE, profile)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * These three are filled in onCreateView and are null before it, which is why refreshProfile
     * and tryRemoveTeam check them first.
     */
    private var firestore: FirebaseFirestore? = null
    private var auth: FirebaseAuth? = null
    private var analytics: FirebaseAnalytics? = null

    private var profile: Profile? = null
    /**
     * True only when the signed-in uid equals the profile uid. It decides whether the edit link is
     * shown.
     */
    private var isOwner = false
    /**
     * Set once both adapters are built and cleared in onPause. A set flag stops updateViews from
     * rebuilding the adapters on every call.
     */
    private var teamsLoaded = false

    /**
     * Kept so that MyLocationsAdapter gets the latest location when it is created.
     */
    private var userLocation: Location? = null

    private var teamsAdapter: SelectedTeamsAdapter? = null
    private var locationsAdapter: MyLocationsAdapter? = null

    /**
     * Set in onAttach and cleared in onDetach, so the ?. calls do nothing while the fragment is
     * detached.
     */
    private var listener: ProfileFragmentListener? = null

    private fun updateViews() {
        // isVisible is false inside onCreateView, because the view has not been returned yet. The
        // real binding therefore happens in onResume and in later calls such as setProfile or
        // refreshProfile.
        if (isVisible) {
            // Both uids must be non-null before they are compared, so a missing profile uid never
            // counts as ownership.
            isOwner =
                    auth?.currentUser?.uid != null && profile?.uid != null && auth?.currentUser?.uid.equals(profile?.uid)
            view?.findViewById<RelativeLayout>(R.id.sectionInviteFriend)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null) {
                        listener?.onInviteFriendClicked()
                    }
                    val b = Bundle()
                    b.putString("user_uid", profile?.uid)
                    b.putString("user_displayName", profile?.displayName)
                    analytics?.logEvent("APP_INVITE", b)
                }
            })
            view?.findViewById<RelativeLayout>(R.id.sectionShareFeedback)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null) {
                        listener?.onShareFeedbackClicked()
                    }
                }
            })
            view?.findViewById<RelativeLayout>(R.id.sectionLogOut)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null) {
                        listener?.onLogoutClicked()
                    }
                }
            })

            // The listener is set on the RecyclerView itself, not on its items.
            view?.findViewById<RecyclerView>(R.id.myTeamsRecycler)?.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    Timber.d("profileMyTeamsContainer.onClick")
                    listener?.onGotoMyTeamsClicked()
                }
            })

            view?.findViewById<TextView>(R.id.profileEdit)?.visibility = if (isOwner) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.profileEdit)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        Timber.d("ProfileEditClicked")
                        listener?.onEditProfileClicked()

                        val b = Bundle()
                        b.putString("user_uid", profile?.uid)
                        b.putString("user_displayName", profile?.displayName)
                        analytics?.logEvent("edit_profile", b)
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            String.format("E: %s", e.message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            })

            if (profile != null) {
                view?.findViewById<TextView>(R.id.profileDisplayName)?.setText(profile?.displayName)

                if (profile?.imageUrl != null) {
                    // autoRotate lets Fresco rotate the photo according to its orientation
                    // metadata. The image is only requested when the profile has a URL.
                    val req = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(profile!!.imageUrl))
                        .setRotationOptions(RotationOptions.autoRotate())
                        .build()
                    view?.findViewById<SimpleDraweeView>(R.id.profileImage)
                        ?.setController(
                            Fresco.newDraweeControllerBuilder()
                                .setImageRequest(req)
                                .build()
                        )
                }
            }

            // Runs once per resume cycle. The teams query reads profiles/<uid>/teams, so a
            // signed-in user is required here; auth!! and uid!! throw otherwise.
            if (!teamsLoaded) {
                val path = String.format(
                    "profiles/%s/teams",
                    auth!!.currentUser?.uid!!
                )
                val userTeams = firestore!!.collection(path)
                val options = FirestoreRecyclerOptions.Builder<Team>()
                    .setQuery(userTeams, Team::class.java)
                    .build()
                view?.findViewById<RecyclerView>(R.id.myTeamsRecycler)?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                teamsAdapter = SelectedTeamsAdapter(this, options)
                view?.findViewById<RecyclerView>(R.id.myTeamsRecycler)?.adapter = teamsAdapter
                // Listening starts before the observer is registered. The observer is added to the
                // new adapter, so each rebuild gets its own observer.
                teamsAdapter?.startListening()

                teamsAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        super.onItemRangeChanged(positionStart, itemCount)
                        updateTeamBackgrounds()
                    }

                    // Removals and insertions both change the item count that
                    // updateTeamBackgrounds compares slot positions against.
                    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                        super.onItemRangeRemoved(positionStart, itemCount)
                        updateTeamBackgrounds()
                    }
                })

                // Places come from placeFans documents whose uid field matches the user. They are
                // capped at four so they fill the 2 by 2 grid.
                if (auth != null && auth!!.currentUser != null) {
                    val myLocations =
                        firestore!!.collection("placeFans").whereEqualTo(
                            "uid",
                            auth!!.currentUser!!.uid
                        ).limit(4L)
                    val locationOptions = FirestoreRecyclerOptions.Builder<Take>()
                        .setQuery(myLocations, Take::class.java)
                        .build()
                    view?.findViewById<RecyclerView>(R.id.myLocationsRecycler)?.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
                    // userLocation may still be null here. A location that arrives later is pushed
                    // in through setUserLocation.
                    locationsAdapter = MyLocationsAdapter(userLocation, context!!, this, locationOptions)
                    view?.findViewById<RecyclerView>(R.id.myLocationsRecycler)?.adapter = locationsAdapter
                    locationsAdapter?.startListening()
                }
                // Set even when no user is signed in and the locations adapter was skipped.
                teamsLoaded = true
            }
        }
    }

    // Team background slots are hidden where a selected team already occupies the position
    private fun updateTeamBackgrounds() {
        // Slot i is hidden when the adapter holds more than i items. For example, with 2 teams,
        // slots 0 and 1 are hidden and slots 2 to 5 are shown. With no adapter, all six are shown.
        var i = 0
        val slots = listOf<ImageView>(
            view!!.findViewById(R.id.profileSelectedTeamBackground0),
            view!!.findViewById(R.id.profileSelectedTeamBackground1),
            view!!.findViewById(R.id.profileSelectedTeamBackground2),
            view!!.findViewById(R.id.profileSelectedTeamBackground3),
            view!!.findViewById(R.id.profileSelectedTeamBackground4),
            view!!.findViewById(R.id.profileSelectedTeamBackground5)
        )
        for (slot in slots) {
            // A visible slot works as an empty placeholder that opens the team picker. A hidden
            // slot loses its click listener.
            if (teamsAdapter != null && teamsAdapter!!
                    .getItemCount() > i
            ) {
                slot.visibility = View.GONE
                slot.setOnClickListener(null)
            } else {
                slot.visibility = View.VISIBLE
                slot.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (listener != null) {
                            listener?.onGotoMyTeamsClicked()
                        }
                    }
                })
            }
            i++
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement the interface fails right away instead of failing on the
        // first tap.
        if (context is ProfileFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement ProfileFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its fields across configuration changes instead of recreating
        // it.
        retainInstance = true
        if (getArguments() != null) {
            profile = arguments!!.getParcelable(ARG_PROFILE)
            // -1.0 is the "absent" default. If either coordinate reads exactly -1.0, no location
            // is set.
            val lat = arguments!!.getDouble(ARG_LOCATION_LAT, -1.0)
            val lon = arguments!!.getDouble(ARG_LOCATION_LON, -1.0)
            if (lat != -1.0 && lon != -1.0) {
                // The location is built by hand with an empty provider name from the two stored
                // doubles.
                userLocation = Location("")
                userLocation?.latitude = lat
                userLocation?.longitude = lon
                Timber.d("set user location")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_profile_del, container, false)
        // The Firebase handles are created here, so any call that needs them before the view
        // exists finds them null.
        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()
        if (getContext() != null)
            analytics = FirebaseAnalytics.getInstance(getContext() as Context)
        updateViews()
        // This changes the whole activity window, so the window pans for the keyboard instead of
        // resizing.
        activity?.getWindow()
            ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onPause() {
        super.onPause()
        // Stops the Firestore listeners while not in the foreground. Clearing teamsLoaded makes
        // onResume rebuild the adapters.
        if (teamsLoaded) {
            // Stops the snapshot listeners while paused. Clearing the flag makes the next
            // updateViews build new adapters and queries.
            teamsAdapter?.stopListening()
            locationsAdapter?.stopListening()
            teamsLoaded = false
        }
    }

    override fun onResume() {
        super.onResume()
        updateViews()
    }


    override fun onTeamClicked(team: Team) {
        // A team that is not in the selected list, or has no id, opens the team picker instead.
        // Only a team already selected gets removed.
        if (team.id == null || teamsAdapter == null || !teamsAdapter!!.contains(team.id)) {
            if (listener != null) {
                listener?.onGotoMyTeamsClicked()
            }
        } else {
            tryRemoveTeam(team)
        }
    }

    override fun onTeamsChanged() {
        updateTeamBackgrounds()
    }

    override fun onLocationClicked(place: Place?) {
        // A null place is dropped, because the host callback takes a non-null Place.
        if (place != null) {
            listener?.onLocationClicked(place)
        }
    }

    /**
     * Needs a signed-in user. A failed read or a missing document leaves the current profile
     * unchanged.
     */
    fun refreshProfile() {
        // Does nothing before onCreateView. After that, the profiles/<uid> document is read, with
        // uid taken from the current user.
        if (firestore != null) {
            firestore?.collection("profiles")!!.document(auth!!.currentUser!!.uid)
                .get()
                .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                    override fun onComplete(profileDoc: Task<DocumentSnapshot>) {
                        if (profileDoc.isSuccessful && profileDoc.result!!.exists()) {
                            profile = profileDoc.result!!.toObject(Profile::class.java)
                            updateViews()
                        }
                    }
                })
        }
    }

    /**
     * The new profile shows right away if the fragment is visible. Otherwise onResume shows it.
     */
    fun setProfile(inProfile: Profile) {
        profile = inProfile
        updateViews()
    }

    fun setUserLocation(location: Location?) {
        // A null location is ignored, so the last known location stays.
        if (location != null) {
            userLocation = location
            if (locationsAdapter != null) {
                locationsAdapter?.updateUserLocation(userLocation!!)
            }
        }
    }

    /**
     * Implemented by the hosting activity. Every tap on this screen that leads elsewhere goes
     * through these calls.
     */
    interface ProfileFragmentListener {
        fun onEditProfileClicked()

        fun onGotoMyTeamsClicked()

        fun onLocationClicked(place: Place)

        fun onInviteFriendClicked()

        fun onShareFeedbackClicked()

        fun onLogoutClicked()
    }


    fun tryRemoveTeam(team: Team) {
        // Refuses when exactly one team is selected. A null selected list does not block the
        // delete.
        if (teamsAdapter?.selectedTeams != null && teamsAdapter!!.selectedTeams!!.size == 1) {
            Toast.makeText(context, "You must have at least one team!", Toast.LENGTH_SHORT).show()
        } else {
            // Creates the handles lazily, since this can run before onCreateView has set them.
            if (firestore == null) {
                firestore = FirebaseFirestore.getInstance()
            }
            if (auth == null) {
                auth = FirebaseAuth.getInstance()
            }
            // Deletes teams/<team id> under the current user's document in the FBStore profiles
            // collection. This needs a signed-in user and a team id, or it throws.
            firestore!!.collection(FBStore.COLLECTIONS.profiles.name)
                .document(auth!!.currentUser!!.uid).collection("teams").document(
                team.id!!)
                .delete()
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    // Refreshes the slots once Firestore confirms the delete, if the view still
                    // exists; a failed delete changes nothing here.
                    override fun onSuccess(o: Void?) {
                        Timber.d("removed my team: %s", team.id)
                        if (view != null) updateTeamBackgrounds()
                    }
                })
        }
    }
}
