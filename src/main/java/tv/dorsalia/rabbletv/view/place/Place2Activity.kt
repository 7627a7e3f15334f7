/*
 * Shows one place's detail screen: name and vicinity, photos, fan-score cards, official teams, the
 * active offer and a three-tab pager. Everything is built from a Place passed in the intent or
 * fetched from Firestore by id. onCreate reads the extras and calls loadPlace; once a Place with
 * an id is known, initPlace fills each section, and most sections run their own asynchronous
 * Firestore or Places request and update views in callbacks. Fragment and adapter buttons route
 * back here to claim and redeem offers, vote on fan scores in transactions, bookmark the place and
 * share short links. Actions that need a signed-in, non-anonymous user are stashed, LoginActivity
 * is started, and onActivityResult replays them.
 */
package tv.dorsalia.rabbletv.view.place

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.android.synthetic.main.activity_place2.*
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.BindEventandSpecial
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.model.firebase.FanScore
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.controls.CardScrollAdapter
import tv.dorsalia.rabbletv.view.controls.DynFragmentListPagerAdapter
import tv.dorsalia.rabbletv.view.controls.SpacesItemDecoration
import tv.dorsalia.rabbletv.view.dialogs.OfferFragment
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity.Companion.LOGIN_FOR_CLAIM_RC
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity.Companion.LOGIN_FOR_DOWNVOTE
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity.Companion.LOGIN_FOR_LIKE_MAIN_RC
import tv.dorsalia.rabbletv.view.onboarding.LoginActivity.Companion.LOGIN_FOR_UPVOTE
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements five listener interfaces. FanScoreAdapter is built with this activity as its
 * listener, and the overrides below all work on the activity's own place, offer, profileOffer and
 * fan-score fields. Those fields are shared by many asynchronous callbacks, so which callback
 * finishes last decides what the screen shows.
 */
class Place2Activity: AppCompatActivity(),
        OfferFragment.OfferFragmentListener, EventFragment.PlaceEventListener,
        FanScoreAdapter.FanScoreListener, PlaceDetailsListener, SpecialsFragment.PlaceSpecialListener {
    
	lateinit var FB: FBStore

	/**
	 * Decides which of the two bookmark menu items onCreateOptionsMenu shows. refreshBookmarkState
	 * and bookmarkPlace set it, and each follows with invalidateOptionsMenu so the menu is
	 * rebuilt.
	 */
	private var placeBookmarked = false
	lateinit var analytics: FirebaseAnalytics
	lateinit var auth: FirebaseAuth
	/**
	 * The place being shown, either parceled in the intent or filled in by loadPlace. Several
	 * methods read it with place!!, so they must only run after loadPlace has set it.
	 */
	var place: Place? = null
	/**
	 * The active offer found by OfferQueryListener. It is replaced each time initOffer runs, and
	 * loadOffer and SaveOfferListener copy the user's claimed and redeemed flags onto it.
	 */
	var offer: Offer? = null
	/**
	 * Id used to fetch the place when none was parceled. loadPlace also copies the parceled
	 * place's id here, and loadPlacePhoto reads it.
	 */
	private var placeId: String? = null
	lateinit var db: FirebaseFirestore
	/**
	 * The signed-in user's own copy of the current offer, stored under profiles/{uid}/offers. It
	 * stays null until loadOffer finds one or SaveOfferListener creates one.
	 */
	var profileOffer: ProfileOffer? = null
	var profile: Profile? = null
	/**
	 * Up to six of the user's teams, loaded by ProfileLoadListener. They are read only to add
	 * user_teamN keys to analytics bundles.
	 */
	var teams: List<Team>? = null
	/**
	 * Places client used by loadPlacePhoto when the place has no image URL.
	 */
	lateinit var geo: GeoDataClient
	/**
	 * Event id from the launching intent. When it is set, onCreate fetches that event and opens
	 * its dialog.
	 */
	private var intentEventId: String? = null
	/**
	 * When non-null, OfferQueryListener clicks the offer section by itself, so the offer dialog
	 * opens without user input.
	 */
	var intentOfferId: String? = null
	private var offerClaimed: Boolean = false
	private var pagerAdapter: DynFragmentListPagerAdapter? = null
	private var tvScheduleFragment: PlaceTVScheduleFragment? = null
	private var whatsUpFragment: PlaceWhatsUpFragment? = null
	private var aboutFragment: PlaceAboutFragment? = null
	/**
	 * Non-null while the offer dialog is open. showOfferDialog opens nothing while it is set, and
	 * dismissOfferClicked clears it.
	 */
	var offerFragment: OfferFragment? = null

	var menuDark: Boolean = false
	/**
	 * Null until the first fan-score load. initFanScores uses that null to choose between
	 * first-time setup (decoration plus adapter) and swapping adapters on later loads.
	 */
	private var fanScoreAdapter: FanScoreAdapter? = null
	/**
	 * Holds the latest event dialog so onEventSaveClicked and onEventShareClicked can dismiss it.
	 */
	private var eventFragment: EventFragment? = null
	private var specialsFragment: SpecialsFragment? = null
	/**
	 * Place waiting to be bookmarked while the user logs in. onActivityResult retries
	 * bookmarkPlace with it.
	 */
	var placeToBookmark: Place? = null
	/**
	 * Fan score the user tried to upvote before logging in. It is replayed on LOGIN_FOR_UPVOTE and
	 * cleared when the vote transaction ends.
	 */
	private var fanScoreToUpvote: FanScore? = null
	/**
	 * Fan score waiting for a downvote across login. It is cleared by either listener on the
	 * downvote transaction.
	 */
	private var fanScoreToDownvote: FanScore? = null
	private var loadPending = true


    /**
     * Resolves the place in one of three ways. A Place that already has an id is used as is.
     * Otherwise places/{placeId} is fetched and deserialized. If neither exists, the screen fails
     * and closes. initPlace runs only once place is set, and in the fetch case it runs inside the
     * success callback, after onCreate has returned.
     */
    private fun loadPlace() {
        val pl = this.place
        when {
            pl != null && !TextUtils.isEmpty(pl.id) -> {
                // Keeps placeId in step with a parceled place, so loadPlacePhoto, which reads only
                // placeId, also works when the place came from the intent.
                this.placeId = pl.id
                this.initPlace()
            }
            this.placeId!=null && (this.placeId as String).isNotEmpty() -> {
                // Asynchronous, so the screen's sections stay empty until this read answers.
                db.collection("places").document(placeId!!)
                        .get()
                        .addOnSuccessListener { doc ->
                            // doc might be null
                            if (doc!=null && doc.exists()) {
                                // If the document's fields can't be mapped onto Place, toObject
                                // throws. The user is told, and the activity finishes instead of
                                // showing a half-built place.
                                try {
                                    this.place = doc.toObject(Place::class.java)
                                } catch (ex: Exception) {
                                    Timber.d("Invalid Place")
                                    Toast.makeText(this, "Invalid place, sorry!", Toast.LENGTH_SHORT).show()
                                    finish()
                                    return@addOnSuccessListener
                                }
                                // Runs only after a successful deserialization; the return above
                                // skips it on failure.
                                this.initPlace()
                            }
                        }
                        .addOnFailureListener { err ->
                            this.onPlaceLoadFailed()
                        }
            }
            else -> {
                // There is neither a usable place nor an id, so the screen toasts and finishes.
                this.onPlaceLoadFailed()
            }
        }
    }

    /**
     * Extra keys for the launching intent and the saved-instance bundle. None of the newIntent
     * overloads sets ARG_PLACE_ID, but onCreate still reads it. A caller that has only an id puts
     * that extra itself, and loadPlace then fetches the document.
     */
    companion object {
	    const val ARG_PLACE = "ARG_PLACE"
        const val ARG_PLACE_ID = "ARG_PLACE_ID"
	    private const val ARG_TRANSITION_NAME = "ARG_TRANSITION_NAME"
        private const val ARG_TRANSITION_IMAGE = "ARG_TRANSITION_IMAGE"
        private const val ARG_OFFER_ID="ARG_OFFER_ID"
        private const val ARG_OFFER_CLAIMED="ARG_OFFER_CLAIMED"
        private const val ARG_EVENT_ID="ARG_EVENT_ID"
        /**
         * Minimal launch: the place plus the shared-element transition names. On Lollipop and
         * later, onCreate applies those names to placeImage and placeName.
         */
        fun newIntent(context: Context, place: Place, transitionImage: String?, transitionName: String?): Intent {
            val intent = Intent(context, Place2Activity::class.java)
            intent.putExtra(ARG_PLACE, place)
            intent.putExtra(ARG_TRANSITION_IMAGE, transitionImage)
            intent.putExtra(ARG_TRANSITION_NAME, transitionName)
            return intent
        }

        /**
         * Also carries an offer id, which makes the offer dialog open automatically, and an event
         * id, which makes onCreate fetch and show that event.
         */
        fun newIntent(context: Context, place: Place, transitionImage: String?, transitionName: String?, offerId: String?, eventId: String?): Intent {
	        val intent = Intent(context, Place2Activity::class.java)
	        intent.putExtra(ARG_PLACE, place)
	        intent.putExtra(ARG_TRANSITION_IMAGE, transitionImage)
	        intent.putExtra(ARG_TRANSITION_NAME, transitionName)
	        intent.putExtra(ARG_OFFER_ID, offerId)
            intent.putExtra(ARG_EVENT_ID, eventId)
	        return intent
        }

        /**
         * Adds the offer-claimed flag, which onCreate stores in offerClaimed on a fresh launch.
         */
        fun newIntent(context: Context, place: Place, transitionImage: String?, transitionName: String?, offerId: String?, offerClaimed: Boolean, eventId: String?): Intent {
            val intent = Intent(context, Place2Activity::class.java)
            intent.putExtra(ARG_PLACE, place)
            intent.putExtra(ARG_TRANSITION_IMAGE, transitionImage)
            intent.putExtra(ARG_TRANSITION_NAME, transitionName)
            intent.putExtra(ARG_OFFER_ID, offerId)
            intent.putExtra(ARG_OFFER_CLAIMED, offerClaimed)
	        intent.putExtra(ARG_EVENT_ID, eventId)
            return intent
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with Calligraphy, so its font handling applies to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Builds every section from place. initOffer, initFanScores, refreshBookmarkState and, when it
     * must fetch a photo, initImages start requests and fill their views later, so those sections
     * appear in whatever order the answers arrive. initNameAndVicinity, initTeams and initPager
     * fill their views at once. initPager reads place!!.id!!, so place must already have an id
     * when this runs.
     */
    private fun initPlace() {
        Timber.d("initPlace")
        this.initNameAndVicinity()
        this.initImages()
        this.initFanScores()
        this.initOffer()
        this.initTeams()
        this.initPager()
        this.refreshBookmarkState()
	}

	/**
	 * A place counts as bookmarked when profiles/{uid}/places/{placeId} exists, the same document
	 * bookmarkPlace writes. The profile document is read first. The places lookup starts when that
	 * read completes, whatever its result. The complete and failure listeners both set the flag
	 * and rebuild the menu, so an unsuccessful read shows the plain bookmark icon.
	 */
	private fun refreshBookmarkState() {
		if (place?.id!=null) {
			db.collection("profiles").document(auth.uid!!).get()
					.addOnCompleteListener {
						db.collection("profiles").document(auth.uid!!).collection("places").document(place!!.id!!).get()
								.addOnCompleteListener { task ->
									placeBookmarked = task.isSuccessful && task.result!!.exists()
									// Triggers onCreateOptionsMenu again, which swaps likePlace
									// and likedPlace according to the new flag.
									invalidateOptionsMenu()
								}
								.addOnFailureListener {
									// Keeps the menu showing the bookmark action when the lookup
									// fails.
									placeBookmarked = false
									invalidateOptionsMenu()
								}
					}
		}
	}

	private fun initTeams() {
		// officialTeams is a map. A missing claimedPlace, a null map and an empty map all hide the
		// section.
		if (place?.claimedPlace?.officialTeams.orEmpty().isNotEmpty()) {
			Timber.d("initTeams(%d teams)", place?.claimedPlace?.officialTeams.orEmpty().size)
			placeTeamsSection?.visibility = View.VISIBLE
			// Only the map's values are listed, in the map's iteration order; the keys are
			// dropped.
			placeTeams.adapter = PlaceTeamAdapter(place?.claimedPlace?.officialTeams.orEmpty().values.toList())
			placeTeams.layoutManager = LinearLayoutManager(this)
		} else {
			Timber.d(  "initTeams(0 teams)")
			placeTeamsSection?.visibility = View.GONE
		}
	}

    /**
     * Queries the place's offers sub-collection for one document with active == true, and
     * OfferQueryListener sets offer and the offer section from the answer. It runs again after
     * loading, claiming and saving, so the save button reflects the user's latest copy of the
     * offer. A failed query hides the section.
     */
    fun initOffer() {
	     val pl = place
	    if (pl?.id!=null) {
		    // With limit(1), only the first returned offer is used when several are active.
		    FirebaseFirestore.getInstance().collection("places").document(pl.id!!).collection("offers").whereEqualTo("active",true).limit(1).get()
				    .addOnCompleteListener(OfferQueryListener())
				    .addOnFailureListener {
					    Timber.d("Failed to get Place Active Offer")
					    placeOfferSection?.visibility=View.GONE
				    }
	     }
    }

    /**
     * Reads every document under places/{id}/fanScore. It sums their points, builds a fresh
     * FanScoreAdapter with the current uid and that total, and shows the cards in a horizontal
     * row. Points are kept per score_type document; the vote methods below update them.
     */
    private fun initFanScores() {
        if (place?.id!=null) {
	        var totalPoints = 0
            db.collection("places")
                    .document(place?.id!!)
                    .collection("fanScore")
                    .get()
                    .addOnSuccessListener { documentSnapshot ->
                        // documentSnapshot might be null..
                        val fanScores: MutableList<FanScore>
                        if (documentSnapshot!=null && !documentSnapshot.isEmpty) {
                            fanScores = documentSnapshot.toObjects(FanScore::class.java)
                            Timber.d("Got %d fanScores..", fanScores.size)
                            // A null points value counts as 0. For documents with 2, null and 3
                            // points, the total is 2 + 0 + 3 = 5, and onTotalPointsChanged(5)
                            // shows "5 points".
                            totalPoints = fanScores.sumBy { fs ->
                                Timber.d("%s - %d points", fs.score_type, fs.points)
                                return@sumBy fs.points ?: 0
                            }
                            // Called only when documents exist. With none, the points label keeps
                            // its earlier state and the adapter receives a total of 0.
                            onTotalPointsChanged(totalPoints)
                        } else {
                            fanScores = mutableListOf()
                        }

                        // The first load has no adapter yet. That is also the only time the
                        // spacing decoration is added, so later reloads don't stack a second
                        // decoration.
                        val doReset = fanScoreAdapter==null


                        if (doReset) {
                            val size = UIUtils.getRealScreenSize(this)
                            val cardWidthPx = UIUtils.dpToPx(this, 60)
                            val totalCardWidth = cardWidthPx * 4
                            // Four cards and five equal gaps share the real screen width. Taking
                            // dpToPx as dp times density, a 1080 px screen at 3 px per dp has 180
                            // px cards, 720 px in all, so each gap is (1080 - 720) / 5 = 72 px.
                            // Integer division drops any remainder.
                            val space = (size.x - totalCardWidth) / 5
                            placeFanScoreItems.addItemDecoration(SpacesItemDecoration(space))
                        }

	                    fanScoreAdapter = FanScoreAdapter(fanScores, auth.currentUser?.uid, totalPoints, this)
	                    if (doReset) {
		                    placeFanScoreItems.adapter = fanScoreAdapter
	                    } else {
		                    // Passing true makes RecyclerView remove and recycle the old adapter's
		                    // views, so no stale cards remain.
		                    placeFanScoreItems.swapAdapter(fanScoreAdapter, true)
	                    }
	                    placeFanScoreItems.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    }
        }
    }

    private fun initNameAndVicinity() {
        if (place?.id!=null) {
            // The name and vicinity are filled only when the place has an id.
            placeName.text = place?.name
            if (!TextUtils.isEmpty(place?.vicinity)) {
                // Strips a literal ", null" left in the stored text, so "Downtown, null" becomes
                // "Downtown". The cleaned value is also written back into place.
                if (place?.vicinity?.contains(", null")==true) {
                    place?.vicinity = place?.vicinity?.replace(", null", "")
                }
                placeVicinity.text = place?.vicinity
            }

	        // Tapping the vicinity opens a map view of the place. place!! relies on the id check
	        // above having found a non-null place.
	        placeVicinity.setOnClickListener {
		        onNavigateToPlaceClicked(this.place!!)
	        }
        }
    }

    /**
     * Builds a maps query URL from the place's latitude and longitude, with the name in
     * parentheses as the label, and hands it to ACTION_VIEW so any app that handles the URL can
     * open it. It requires coordinates to be set on the place.
     */
    private fun onNavigateToPlaceClicked(place: Place) {
        val uri = "http://maps.google.com/maps?q=loc:${place.coordinates!!.geo.latitude},${place.coordinates!!.geo.longitude} (${place.name})"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

        intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        intent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }

    /**
     * Uses one of two display modes. With claimed images, the screen shows a swipeable pager of
     * CardScrollAdapter pages with dot tabs. Without them, it shows the single placeImage view,
     * filled from getImage() or, if that is empty, from a Places photo. The pager adapter is
     * attached in both modes, before the branch.
     */
    private fun initImages() {
        if (place?.id!=null) {
            val hasImages = place?.claimedPlace?.images?.isNotEmpty()==true
            placeImagePager.adapter = CardScrollAdapter(place!!, this)

            if (hasImages) {
                placeImagePager.visibility = View.VISIBLE
                // Dots appear only when there is more than one non-null image. A list such as [a,
                // null] counts as one image and hides them.
                if (place!!.claimedPlace!!.images!!.filterNotNull().size>1) {
	                placeImageTabLayout.visibility = View.VISIBLE
                } else {
                    placeImageTabLayout.visibility = View.GONE
                }
                placeImage.visibility = View.GONE

                // Links the dots to the pager's pages. The second argument keeps the tabs
                // refreshed when the adapter's contents change.
                placeImageTabLayout.setupWithViewPager(placeImagePager, true)
                // Adds a 5 dp gap after each dot except the last. The dot views are children of
                // the TabLayout's first child. With 3 tabs, tabs 0 and 1 get the right margin, and
                // the loop stops at index 2.
                for (i in 0 until placeImageTabLayout.tabCount) {
                    if (i==(placeImageTabLayout.tabCount - 1)) {
                        break
                    }
                    val tab = (placeImageTabLayout.getChildAt(0) as ViewGroup).getChildAt(i)
                    val p = tab.layoutParams as ViewGroup.MarginLayoutParams
                    p.setMargins(0, 0, UIUtils.dpToPx(this, 5), 0)
                    tab.requestLayout()
                }
            } else {
	            placeImagePager.visibility = View.GONE
	            placeImageTabLayout.visibility = View.GONE
	            placeImage.visibility = View.VISIBLE
                // Detaches the tabs from the pager while the single image is shown.
                placeImageTabLayout.setupWithViewPager(null)

                // An image URL from the place is preferred. The Places photo request is made only
                // when there is none.
                if (!TextUtils.isEmpty(this.place?.getImage())) {
	                placeImage.setImageURI(place?.getImage())
                } else {
                    this.loadPlacePhoto()
                }
            }
        }
    }

    /**
     * Makes two chained Places calls. getPlacePhotos lists photo metadata for placeId, then
     * getPhoto fetches the bitmap for the first entry. freeze() takes an immutable copy of that
     * metadata for the second call. A place with no photos leaves placeImage untouched, and a
     * failure at either step shows the same toast.
     */
    private fun loadPlacePhoto() {
        if (placeId==null) {
            return
        }
        geo.getPlacePhotos(placeId as String).addOnSuccessListener { result ->
            if (result!=null && result.photoMetadata!=null && result.photoMetadata?.count?:0>0) {
                val photo = result.photoMetadata!!.get(0).freeze()
                geo.getPhoto(photo).addOnSuccessListener { photoResponse ->
                    if (photoResponse!=null && photoResponse.bitmap!=null) {
                        // The bitmap replaces whatever placeImage showed. The callback runs on the
                        // main thread, so the view can be set directly.
                        this.placeImage.setImageBitmap(photoResponse.bitmap!!)
                    }
                }.addOnFailureListener {
                    Toast.makeText(
                            this,
                            "There was an error finding this place. Check your network..",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.addOnFailureListener {
            Toast.makeText(
                    this,
                    "There was an error finding this place. Check your network..",
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shared exit path for a place that can't be resolved; the toast is shown before the screen
     * closes.
     */
    private fun onPlaceLoadFailed() {
        Timber.d("placeLoadFailed")
        Toast.makeText(this, "Unable to load place", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Builds the three detail tabs in this order: what's up, TV schedule and about. Each fragment
     * receives the place or its id. Calling this again replaces the adapter and all three
     * fragments.
     */
    private fun initPager() {
        val cal = Calendar.getInstance()
        // Today's weekday name in the default locale, lowercased (for example "friday" in an
        // English locale). It is the key into the place's specials map, and a missing key passes
        // null to the what's-up tab.
        val dow = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()

        pagerAdapter = DynFragmentListPagerAdapter(supportFragmentManager, true)
        whatsUpFragment = PlaceWhatsUpFragment.newInstance(place!!.id!!, place!!.claimedPlace?.specials?.get(dow), place!!)
        tvScheduleFragment = PlaceTVScheduleFragment.newInstance(place!!.id!!)
        aboutFragment = PlaceAboutFragment.newInstance(place!!)
        pagerAdapter?.addFragment(whatsUpFragment!!, getString(R.string.whats_up))
        pagerAdapter?.addFragment(tvScheduleFragment!!, getString(R.string.tv_schedule))
        pagerAdapter?.addFragment(aboutFragment!!, getString(R.string.about))

        placeDetailsPager.adapter = pagerAdapter
        // A limit of 2 keeps both neighbours of the current tab alive, so with three tabs none of
        // them is destroyed when the user switches.
        placeDetailsPager.setOffscreenPageLimit(2)
        placeDetailsTabLayout?.setupWithViewPager(placeDetailsPager)
    }

    /**
     * Reads the signed-in user's copy of the current offer from profiles/{uid}/offers/{offerId}.
     * If it exists, the claimed and redeemed flags are copied onto offer, profileOffer is
     * replaced, and an open offer dialog is updated. Whether the read finds a copy, finds nothing
     * or fails, initOffer runs afterward to redraw the offer section. It does nothing without both
     * a user and an offer.
     */
    fun loadOffer() {
        if (auth.currentUser!=null && offer!=null) {
            Timber.d("getting offer... %s", offer?.id!!)
	        db.collection(FBStore.COLLECTIONS.profiles.name).document(auth.currentUser!!.uid!!)
			        .collection("offers").document(offer?.id!!).get()
			        .addOnCompleteListener { task ->
				        Timber.d("got offer... %s", task.result?.id)
				        if (task.result!=null && task.result!!.exists()) {
					        Timber.d("offer %s exists", task.result?.id)
                            val p = task.result!!.toObject(ProfileOffer::class.java)
                            Timber.d("offer: %s", offer)
					        Timber.d("Got profileOffer: %s", p)
					        // The id comparison skips a result when offer has been replaced by a
					        // different one while the read was running.
					        if (p!=null && task.result?.id==offer?.id) {
                                offer?.isClaimed = p.claimed
						        offer?.isRedeemed = p.redeemed
    					        profileOffer = p
                                if (offerFragment?.isVisible==true) {
	                                offerFragment?.updateProfileOffer(profileOffer)
						        }
					        }
				        } else {
					        Timber.d("offer %s dne", task.result?.id)
				        }
                        // Runs in both branches and in the failure listener, so the save button is
                        // always redrawn after this lookup.
                        this.initOffer()
			        }.addOnFailureListener {
                        this.initOffer()
			        }
        }
    }

    /**
     * shows the offer dialog unless it is already open
     */
    fun showOfferDialog(offer: Offer) {
        // loadOffer is asynchronous, so the dialog is created with whatever profileOffer holds
        // now. When the read finishes, loadOffer pushes the result in through updateProfileOffer
        // if the dialog is visible.
        if (offerFragment==null) {
            loadOffer()
            Timber.d("show offerfrag 2")
            offerFragment = OfferFragment.newInstance(offer, profileOffer)
            offerFragment?.show(supportFragmentManager, OfferFragment::class.java.name)
            offer.place = place
        }
    }

    /**
     * logs the claim of the current offer to analytics
     */
    fun logClaimed() {
        // Uses the same key set as redeemOffer's PLACE_CHECKIN bundle, with the claim flag true
        // and the redeem and check-in flags false.
        val bundle = Bundle()
        bundle.putString("place_id", place?.id)
        bundle.putString("place_name", place?.name)
        bundle.putString("user_uid", profile?.uid)
        bundle.putString("user_displayName", profile?.displayName)
        // Each team adds one numbered key. Two loaded teams add user_team0 and user_team1.
        // ProfileLoadListener loads at most six, so the keys stop at user_team5.
        if (teams?.isNotEmpty()==true) {
            var i = 0
            for (team in teams!!) {
                bundle.putString(String.format("user_team%d", i), team.id)
                i++
            }
        }
        bundle.putBoolean("user_offerClaimed", true)
        if (offer!=null) {
            bundle.putString("user_offerId", offer!!.id!!)
        }
        bundle.putBoolean("user_offerRedeemed", false)
        bundle.putBoolean("take_like", false)
        bundle.putBoolean("take_tip", false)
        bundle.putBoolean("take_checkin", false)
        bundle.putString("take_forOfferId", null)
        bundle.putBoolean("take_hasPhoto", false)
        analytics.logEvent("PLACE_CLAIM", bundle)
    }

    /**
     * looks up the user's copy of the current offer and logs the check-in to analytics
     */
    fun redeemOffer() {
        // Requires a signed-in user and a current offer, both read with !!. The read is handed to
        // RedeemOfferListener, which marks the user's copy redeemed. The PLACE_CHECKIN event below
        // is logged at once, before that write completes.
        if (place?.id!=null) {
            val offerRef = db.collection(FBStore.COLLECTIONS.profiles.name)
                    .document(auth.currentUser!!.uid)
                    .collection("offers")
                    .document(offer!!.id!!)
            offerRef.get().addOnCompleteListener(RedeemOfferListener(this, offerRef))

            val bundle = Bundle()
            bundle.putString("place_id", place?.id)
            bundle.putString("place_name", place?.name)
            bundle.putString("user_uid", profile?.uid)
            bundle.putString("user_displayName", profile?.displayName)
            if (teams?.isNotEmpty()==true) {
                var i = 0
                for (team in teams!!) {
                    bundle.putString(String.format("user_team%d", i), team.id)
                    i++
                }
            }
            bundle.putBoolean("user_offerClaimed", false)
            bundle.putString("user_offerId", offer!!.id!!)
            bundle.putBoolean("user_offerRedeemed", true)
            bundle.putBoolean("take_like", false)
            bundle.putBoolean("take_tip", false)
            bundle.putBoolean("take_checkin", true)
            // The check-in is tied to the offer through take_forOfferId, which the claim bundle
            // leaves null.
            bundle.putString("take_forOfferId", offer!!.id!!)
            bundle.putBoolean("take_hasPhoto", false)
            analytics.logEvent("PLACE_CHECKIN", bundle)
        }
    }

    private fun updateFanScoreUserId() {
        // Passes the uid of the user who has just logged in, or null, to the fan-score cards.
        fanScoreAdapter?.setUserID( auth.currentUser?.uid )
    }

    /**
     * put the place in the profiles/places for the current user
     */
    fun bookmarkPlace(place: Place) {
        Timber.d("like: %s", place.id)
	    // With no user, the elvis default true treats the user as anonymous. The place is stashed
	    // for onActivityResult to retry after login.
	    if (auth.currentUser?.isAnonymous?:true) {
		    placeToBookmark = place
		    startActivityForResult(LoginActivity.newIntent(this, LOGIN_FOR_LIKE_MAIN_RC), LOGIN_FOR_LIKE_MAIN_RC)
	    } else {
	        // grab Profile for user..
            db.collection("profiles").document(auth.uid!!).get()
	                        .addOnCompleteListener {
	                            // save place to users' places collection..
	                            db.collection("profiles")
	                                .document(auth.uid!!)
	                                .collection("places")
	                                .document(place.id!!)
	                                .set(place)
	                                .addOnSuccessListener {
	                                    // Only a successful write turns the bookmarked icon on.
	                                    placeBookmarked = true
                                        invalidateOptionsMenu()
	                                }
	                        }
        }
    }

    /**
     * Anonymous users and missing users are sent to log in. For a signed-in user, the copy of the
     * offer is read, and SaveOfferListener creates it only when it doesn't exist yet, so a
     * repeated claim writes nothing. With no current offer, offerRef is null and nothing happens.
     */
    override fun claimOfferClicked() {
        val user = auth.currentUser
        if (user!=null) {
            if (user.isAnonymous) {
                startActivityForResult(LoginActivity.newIntent(this, LOGIN_FOR_CLAIM_RC)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), LOGIN_FOR_CLAIM_RC)
            } else {
                Timber.d("claimOfferClicked")
                val offerRef = offer?.let {
                    db.collection(FBStore.COLLECTIONS.profiles.name)
                            .document(user.uid!!)
                            .collection("offers")
                            .document(it.id!!)
                }
                offerRef?.get()?.addOnCompleteListener(SaveOfferListener(offerRef))
            }
        } else {
            val intent = LoginActivity.newIntent(this, LOGIN_FOR_CLAIM_RC)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityForResult(intent, LOGIN_FOR_CLAIM_RC)
        }
    }

    override fun dismissOfferClicked() {

	    offerFragment?.dismiss()
	    // Clearing the field is what lets showOfferDialog open the dialog again later.
	    offerFragment = null

    }

    override fun invalidOffer() {
        // Closes the dialog through the same path as a user dismissal before the toast.
        dismissOfferClicked()
        Toast.makeText(this, "Invalid offer", Toast.LENGTH_SHORT ).show()
    }

    override fun myOffersClicked() {
        Timber.d("myOffersClicked()")
        val navIntent = Intent(this, NavActivity::class.java)
        // Sends the relative URI navigate/profile as the intent data, then closes this screen.
        navIntent.data = Uri.parse("navigate/profile")
        startActivity(navIntent)
        finish()
    }

    /**
     * Replays an action that was blocked for lack of a signed-in user: bookmark, upvote or
     * downvote. Each is keyed by its own request code and runs only on RESULT_OK. Every path first
     * gives the fan-score adapter the new uid.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode==LOGIN_FOR_LIKE_MAIN_RC) {
            if (resultCode== Activity.RESULT_OK) {
                Timber.d("login for bookmark: OK")
                updateFanScoreUserId()
                if (placeToBookmark!=null) {
                    Timber.d("bookmarkPlace not null")
                    // The bookmark runs 200 ms later through a Handler on the main looper, not
                    // from inside onActivityResult.
                    Handler().postDelayed({bookmarkPlace(placeToBookmark!!)}, 200)
                }
            }
        } else if (requestCode==LOGIN_FOR_UPVOTE) {
            if (resultCode== Activity.RESULT_OK) {
                Timber.d("login for upvote: OK")
                updateFanScoreUserId()
                if (fanScoreToUpvote!=null && auth.currentUser!=null) {
                    // If the user is still anonymous, onUpVoteClicked stashes the score and starts
                    // login again.
                    onUpVoteClicked(fanScoreToUpvote!!, auth.currentUser!!.uid!!)
                }
            }
        } else if (requestCode==LOGIN_FOR_DOWNVOTE) {
            if (resultCode== Activity.RESULT_OK) {
                Timber.d("login for upvote: OK")
                updateFanScoreUserId()
                if (fanScoreToDownvote!=null && auth.currentUser!=null) {
	                onDownVoteClicked(fanScoreToDownvote!!, auth.currentUser!!.uid!!)
                }
            }
        }



        // The superclass call comes last, after this activity's own request codes have been
        // handled.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCallBusinessClicked() {
        // Only a phone string that Patterns.PHONE matches in full is dialled.
        if (place?.claimedPlace?.phone!=null && Patterns.PHONE.matcher(place?.claimedPlace?.phone).matches()) {
            val uri = Uri.fromParts("tel", place?.claimedPlace?.phone, null)
            // ACTION_DIAL opens the dialer with the number filled in. The user still places the
            // call, so no call permission is involved.
            startActivity(Intent(Intent.ACTION_DIAL, uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView must come before any synthetic view access. auth, db, analytics and geo
        // must be set before loadPlace, which reads db.
        super.onCreate(savedInstanceState)
	    Timber.d("onCreate")
        setContentView(R.layout.activity_place2)

        auth = FirebaseAuth.getInstance()
	    db = FirebaseFirestore.getInstance()
        analytics = FirebaseAnalytics.getInstance(this)
        geo = Places.getGeoDataClient(this, null)


        // On re-creation, only the place and its id come back from the saved bundle. The offer id,
        // event id, claim flag and transition names are read only on a fresh launch, so the event
        // dialog is not reopened by this method.
        if (savedInstanceState!=null) {
            place = savedInstanceState.get(ARG_PLACE) as? Place
            placeId = savedInstanceState.getString(ARG_PLACE_ID)
	        loadPlace()
        } else {
            place = intent.getParcelableExtra(ARG_PLACE)
	        placeId = intent.getStringExtra(ARG_PLACE_ID)
	        intentOfferId = intent.getStringExtra(ARG_OFFER_ID)
            intentEventId = intent.getStringExtra(ARG_EVENT_ID)
	        offerClaimed = intent.getBooleanExtra(ARG_OFFER_CLAIMED, false)

            loadPlace()

            // Shared-element transition names exist only from Lollipop on. They are applied only
            // when the caller supplied them, so the entering views match the views in the caller.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                val imageName = intent.getStringExtra(ARG_TRANSITION_IMAGE)
                val nameTransition = intent.getStringExtra(ARG_TRANSITION_NAME)
                if (!TextUtils.isEmpty(imageName)) {
                    placeImage.transitionName = imageName
                }
                if (!TextUtils.isEmpty(nameTransition)) {
                    placeName.transitionName = nameTransition
                }

            }

	        Timber.d("ARG_OFFER_ID: %s", intentOfferId)
	        Timber.d("ARG_EVENT_ID: %s", intentEventId)

	        // A non-empty event id makes the screen fetch events/{id} and open its dialog as soon
	        // as the document arrives.
	        if (intentEventId?.isNotEmpty()==true) {
		        Timber.d("got event Id: %s", intentEventId)
		        db.collection("events").document(intentEventId as String).get().addOnCompleteListener { ds ->
			        Timber.d("got event for Id: %s", intentEventId)
			        // An event is shown only when its document exists.
			        if (ds.isComplete && ds.result!!.exists()) {
				        val e = ds.result!!.toObject(Event::class.java)
				        // The model's id is set from the document's own id.
				        e?.id = ds.result!!.id
				        Timber.d("got event e: %s - %s", e?.id, e?.tags)
				        if (e!=null) {
                            Timber.d("e de-serialized")
					        onEventClicked(e)
				        }
			        } else {
				        Timber.d("ds was null")
			        }
		        }
	        } else {
		        Timber.d("did not get event id")
	        }
        }

        // The toolbar is transparent over the header image. mutate() gives the navigation icon its
        // own drawable state, so the white tint does not reach other views that use the same
        // drawable.
        placeToolbar.setBackgroundColor( Color.TRANSPARENT )
        placeToolbar.navigationIcon?.mutate()?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        setSupportActionBar(placeToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }
	    // Loads the profile and, through ProfileLoadListener, the user's teams, both used in
	    // analytics bundles. Nothing is loaded without a user.
	    if (auth.currentUser!=null) {
		    db.collection(FBStore.COLLECTIONS.profiles.name).document(auth.currentUser!!.uid!!).get()
				    .addOnSuccessListener(ProfileLoadListener())
	    }
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.back_light))

        val lp = placeAppBar.layoutParams as CoordinatorLayout.LayoutParams
        // Gives the app bar a bottom margin of claim_bar_height.
        lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.claim_bar_height)
        placeAppBar.layoutParams = lp

        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(View(this).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

	/**
	 * creates the actions in the toolbar
	 */
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.place_menu, menu)
		// Exactly one of the two bookmark items is visible, chosen by placeBookmarked.
		// invalidateOptionsMenu brings this method back after the flag changes.
		if (placeBookmarked) {
            menu?.findItem(R.id.likePlace)?.isVisible = false
            menu?.findItem(R.id.likedPlace)?.isVisible = true
        } else {
            menu?.findItem(R.id.likePlace)?.isVisible = true
            menu?.findItem(R.id.likedPlace)?.isVisible = false
        }
        if (menu!!.hasVisibleItems()) {
            for (i in 0 until menu.size()) {
                when (menu.getItem(i).itemId) {
                    R.id.likePlace -> {
		                    // mutate() keeps the white filter off other uses of the same bookmark
		                    // drawable.
		                    val vectorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
		                    vectorDrawable?.mutate()?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                        menu.getItem( i ).setIcon( vectorDrawable )
                    }
                    R.id.sharePlace -> {
                        menu.getItem(i).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_share))
                    }
                    R.id.likedPlace -> {
                        menu.getItem(i).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmarked))
                    }
                }

                // Items with an action view get a larger touch target. Their hit rect is grown by
                // 8 dp on every side and handed to the parent as a TouchDelegate. At 2 px per dp
                // that is 16 px, so a 48×48 px view receives touches across an 80×80 px area.
                // post() defers the work until after layout, when getHitRect returns real bounds.
                val expandedMenuItemHitArea = menu.getItem(i).actionView
                val expandedMenuItemHitAreaContainer = menu.getItem(i).actionView?.parent
                if (expandedMenuItemHitArea != null && expandedMenuItemHitAreaContainer != null) {
                    val container = expandedMenuItemHitAreaContainer as View
                    container.post {
                        val r = Rect()
                        val extraPadding = UIUtils.dpToPx(this, 8)
                        expandedMenuItemHitArea.getHitRect(r)
                        r.top -= extraPadding
                        r.left -= extraPadding
                        r.bottom += extraPadding
                        r.right += extraPadding
                        container.touchDelegate = TouchDelegate(r, expandedMenuItemHitArea)
                    }
                }
            }
        }

		// Returns the superclass result after the menu has been inflated and adjusted.
		return super.onCreateOptionsMenu(menu)
	}

    /**
     * removes the current user's vote from the fan score (fails if there is none)
     */
    override fun onDownVoteClicked(fanScore: FanScore, uid: String) {
        // Decides by the current user alone. A missing or anonymous user is sent to log in, with
        // the score stashed.
        val isAnon = auth.currentUser==null || auth.currentUser!!.isAnonymous
        if (isAnon==false) {
            val pl = this.place
            if (pl?.id!=null && fanScore.score_type!=null) {
                val docRef = db.collection("places")
                        .document(pl.id!!)
                        .collection("fanScore")
                        .document(fanScore.score_type!!)
                // The read-modify-write runs in a Firestore transaction, so concurrent votes on
                // the same score_type document are retried rather than overwritten. Throwing
                // inside aborts it without writing, and the exception reaches the failure
                // listener.
                db.runTransaction { transaction ->
                    val snap = transaction.get(docRef)
                    if (snap.exists()) {
                        val fs = snap.toObject(FanScore::class.java)
                        if (fs!=null) {
                            var didRemove = false
                            // The current user's uid must be in uids. Otherwise there is no vote
                            // to remove, and the transaction aborts.
                            if (fs.uids!=null && fs.uids!!.contains(auth.currentUser!!.uid)) {
                                Timber.d("fs.uids does contain UID for remove, removing")
                                fs.uids!!.remove(auth.currentUser!!.uid)
                                didRemove = true
                            }

	                            if (!didRemove) {
	                            throw FirebaseFirestoreException("Unable to remove uid downvoting", FirebaseFirestoreException.Code.ABORTED)
	                        }

	                            // Points never drop below 0. A value of 1 becomes 0, while 0 or
	                            // null stays as it is.
	                            if (fs.points!=null && fs.points!! > 0) {
	                            fs.points = fs.points!! - 1
	                        }

	                            transaction.set(docRef, fs)
	                            fs
                        } else {
                            throw  FirebaseFirestoreException("Invalid fanscore for downvote", FirebaseFirestoreException.Code.ABORTED)
                        }
                    } else {
                        throw  FirebaseFirestoreException("No fanscore for downvote", FirebaseFirestoreException.Code.ABORTED)
                    }
                }.addOnCompleteListener { task ->
                    Timber.d("adding downvote after tx")
                    // Only a successful transaction passes the stored FanScore to the adapter.
                    // Both listeners clear the pending downvote.
                    if (task.isSuccessful) {
                        if (task.result!=null) {
                            fanScoreAdapter?.downVoted(task.result!!)
                        }
                    }
	                fanScoreToDownvote = null
                }.addOnFailureListener { ex ->
	                Timber.d("Downvote tx Failed: %s", ex.message)
	                fanScoreToDownvote = null
                }
            }
        } else {
	        // Stashed so onActivityResult can repeat the downvote after a successful login.
	        fanScoreToDownvote = fanScore
            val intent = LoginActivity.newIntent(this, LOGIN_FOR_DOWNVOTE)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
	        startActivityForResult(intent, LOGIN_FOR_DOWNVOTE)
        }
    }

    override fun onEventClicked(event: Event) {
		Timber.d("onEventClicked: %s", event.id)
        // Each call creates and shows a new EventFragment. The field keeps the latest one for the
        // save and share callbacks.
        eventFragment = EventFragment.newInstance(event)
	    eventFragment?.show(supportFragmentManager, EventFragment::class.java.canonicalName)
    }

	override fun onEventSaveClicked(event: Event) {
		saveEvent(event)
		// Saving starts an asynchronous read; the dialog closes without waiting for it.
		eventFragment?.dismiss()
		eventFragment = null
	}

	override fun onEventShareClicked(event: Event) {
		shareEvent(event)
		// The short-link build keeps running after the dialog is gone, and its callback opens the
		// share chooser.
		eventFragment?.dismiss()
		eventFragment = null
	}

	/**
	 * attaches the callbacks to the toolbar items
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					// Plays the shared-element return transition before finishing.
					finishAfterTransition()
				}
				true
			}
            R.id.likePlace -> {
                Timber.d("like")
                if (this.place!=null) {
                    if (place?.id!=null) {
	                    // Bookmarking goes one way only; once the place is bookmarked, a tap just
	                    // shows a toast.
	                    if (placeBookmarked==false) {
                            bookmarkPlace(place!!)
                        } else {
		                    Toast.makeText(this, "Already Liked", Toast.LENGTH_SHORT).show()
                        }
                    }
	            }
	            true
	        }
			R.id.sharePlace -> {
				Timber.d("share place")
				val pl = this.place
				if (pl?.id!=null && pl.name!=null) {
					// Web URL for the place on the host from resources, tagged with android utm
					// parameters. It becomes the deep link inside the short dynamic link.
					val webUrl = String.format("https://%s/places/%s?utm_source=android&utm_medium=android&utm_campaign=place", getString(R.string.dorsalia_web_host), pl.id)
					// Any % in the name is doubled, so the later String.format that fills the
					// trailing %s with the short link prints the name as written.
					val msgStr = "Hey, check out ${pl.name!!.replace("%", "%%")} on Huddle!\n%s"

					// Builds a short link on the configured dynamic-link domain, with default
					// Android parameters and iOS parameters from resources. SharePlaceLinkListener
					// and SharePlaceFailureListener receive this activity, and the complete
					// listener also receives the message.
					FirebaseDynamicLinks.getInstance()
							.createDynamicLink()
							.setLink(Uri.parse(webUrl))
							.setDynamicLinkDomain(getString(R.string.dorsalia_fb_domain))
							.setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
							.setIosParameters(DynamicLink.IosParameters.Builder(getString(R.string.dorsalia_ios_namespace)).setAppStoreId("APP_STORE_ID").build())
							.buildShortDynamicLink()
							.addOnCompleteListener(SharePlaceLinkListener(this, msgStr))
							.addOnFailureListener(SharePlaceFailureListener(this))
				}
				true
			}
			else -> {
				super.onOptionsItemSelected(item)
			}
		}
	}

    override fun onSetOpenStatus(status: String?) {
        // A null status hides the label, and any other string, including an empty one, is shown as
        // given.
        if (status==null) {
            placeOpenStatus?.visibility = View.GONE
        } else {
            placeOpenStatus?.visibility = View.VISIBLE
	        placeOpenStatus?.text = status
        }
    }

	override fun onSpecialClicked(event: BindEventandSpecial) {
		// Requires a loaded place with a name; both are read with !!.
		specialsFragment = SpecialsFragment.newInstance(event, place!!.name!!)
		specialsFragment!!.show(supportFragmentManager,SpecialsFragment::class.java.canonicalName)
	}

    override fun onSpecialShareClicked(special: String) {
	    shareSpecial(special)
	    // The share runs asynchronously, so the dialog closes before the chooser appears.
	    specialsFragment?.dismiss()
	    specialsFragment = null
    }

    override fun onTotalPointsChanged(totalPoints: Int) {
        // Points are shown only from 4 up. A total of 3 hides the label, and 4 shows "4 points".
        if (totalPoints>=4) {
            placeFanScorePoints?.text = String.format( "%d points", totalPoints )
            placeFanScorePoints?.visibility = View.VISIBLE
        } else {
            placeFanScorePoints?.visibility = View.GONE
        }
    }

    /**
     * opens an e-mail asking to edit the info of this place
     */
    override fun onUnclaimedClicked() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Edit %s Info", place?.name))
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("Hi, I’d like to edit some of the info for %s", place?.name))
        // The message/rfc822 type narrows the chooser to apps that send e-mail.
        emailIntent.type = "message/rfc822"
        startActivity(Intent.createChooser(emailIntent, "Send Email With"))
    }

	/**
	 * adds an upvote (fails if it already exists)
	 */
	override fun onUpVoteClicked(fanScore: FanScore, uid: String) {
		// Decides by the current user alone. A missing or anonymous user is sent to log in, with
		// the score stashed.
		val isAnon = auth.currentUser==null || auth.currentUser!!.isAnonymous

		if (isAnon==false) {
			val pl = this.place
			if (pl?.id!=null && fanScore.score_type!=null) {
				val docRef = db.collection("places")
						.document(pl.id!!)
						.collection("fanScore")
						.document(fanScore.score_type!!)
				// Runs as a transaction like the downvote, so two users voting at once both count.
				db.runTransaction { transaction ->
					val snap = transaction.get(docRef)
					if (snap.exists()) {
						val fs = snap.toObject(FanScore::class.java)
						if (fs!=null) {
							// A user who has already voted aborts the transaction, so one user
							// adds at most one point per score type.
							if (fs.uids!=null && fs.uids!!.contains(auth.currentUser!!.uid)) {
								throw FirebaseFirestoreException("Upvote already exists", FirebaseFirestoreException.Code.ABORTED)
							} else {
								Timber.d("fs.uids doesnt contain UID for add, adding")
								if (fs.uids!=null) {
                                    fs.uids!!.add( auth.currentUser!!.uid!! )
								} else {
                                    fs.uids = arrayListOf( auth.currentUser!!.uid!! )
								}
							}

							// Null points start at 1; otherwise one is added, so 4 becomes 5.
							fs.points = if (fs.points!=null) fs.points!! + 1 else 1
							transaction.set(docRef, fs)
							fs
						} else {
							throw  FirebaseFirestoreException("Invalid fanscore for upvote", FirebaseFirestoreException.Code.ABORTED)
						}
					} else {
						// There is no document yet for this score type, so the passed-in FanScore
						// becomes the first one. It gets at least 1 point and, if it has no uids
						// list, a list holding only the current user.
						if (fanScore.points==null || fanScore.points == 0) {
							fanScore.points = 1
						}
						if (fanScore.uids==null) {
                            fanScore.uids = arrayListOf( auth.currentUser!!.uid!! )
						}
						transaction.set(docRef, fanScore)
						fanScore
					}
				}.addOnCompleteListener { task ->
					Timber.d("adding upvote after tx")
					// Only a successful transaction updates the adapter. Both listeners clear the
					// pending upvote.
					if (task.isSuccessful) {
						if (task.result!=null) {
							fanScoreAdapter?.upVoted(task.result!!)
						}
					}
					fanScoreToUpvote = null
				}.addOnFailureListener { ex ->
					Timber.d("Upvote tx Failed: %s", ex.message)
					fanScoreToUpvote = null
				}
			}
		} else {
			fanScoreToUpvote = fanScore
			val intent = LoginActivity.newIntent(this, LOGIN_FOR_UPVOTE)
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			startActivityForResult(intent, LOGIN_FOR_UPVOTE)
		}
	}

	override fun redeemOfferClicked() {
        if (auth.currentUser!=null) {
            // Redeeming needs a non-anonymous user, and otherwise login starts. The dialog's title
            // asks a server to confirm. Only REDEEM goes on to redeemOffer; NOT NOW only logs.
            if (auth.currentUser?.isAnonymous?:false==true) {
                val intent = LoginActivity.newIntent(this, LOGIN_FOR_CLAIM_RC)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, LOGIN_FOR_CLAIM_RC)
            } else {
	            var dialogBuilder: AlertDialog.Builder;
	            // The RedeemDialog style is applied only on Lollipop and later; older versions get
	            // the default dialog theme.
	            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    dialogBuilder = AlertDialog.Builder(this, R.style.RedeemDialog)
                } else {
                    dialogBuilder = AlertDialog.Builder(this)
                }
                dialogBuilder.setTitle("A server must tap below to activate offer.")
                dialogBuilder.setMessage("Please show this to your server.")

                val alertDialog = dialogBuilder.create()

                // Buttons are set on the created dialog, each with its own listener class defined
                // below.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NOT NOW", NotNowListener())
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "REDEEM", RedeemListener())
                alertDialog.show()
            }
        } else {
            val intent = LoginActivity.newIntent(this, LOGIN_FOR_CLAIM_RC)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, LOGIN_FOR_CLAIM_RC)
        }
    }

	fun saveEvent(event: Event) {
		if (auth.currentUser!=null) {
			// Anonymous and missing users go to login under the bookmark request code.
			if (auth.currentUser?.isAnonymous?:false==true) {
				startActivityForResult(
						LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_LIKE_MAIN_RC),
						LoginActivity.LOGIN_FOR_LIKE_MAIN_RC)
			} else {
				// Requires an event id. The event's document under profiles/{uid}/events is read
				// and handed, with the event, to SaveEventListener.
				val eventRef = db.collection(FBStore.COLLECTIONS.profiles.name)
						.document(auth.currentUser!!.uid!!)
						.collection("events")
						.document(event.id!!)
				eventRef.get().addOnCompleteListener(SaveEventListener(event, eventRef))
			}
		} else {
			startActivityForResult(
					LoginActivity.newIntent(this, LoginActivity.LOGIN_FOR_LIKE_MAIN_RC),
					LoginActivity.LOGIN_FOR_LIKE_MAIN_RC)
		}
	}

    fun shareEvent( event: Event ) {
	    // Works like place sharing, but with inline callbacks. A successful build fills the
	    // message and opens a share chooser, and an unsuccessful one or a failure shows a toast.
	    val webUrl = String.format("https://%s/events/%s?utm_source=android&utm_medium=android&utm_campaign=event", getString(R.string.dorsalia_web_host), event.id)
	    val msgStr = "Hey, check out this event at ${place!!.name?.replace("%", "%%")}.\n%s"
	    FirebaseDynamicLinks.getInstance()
			    .createDynamicLink()
				.setLink(Uri.parse(webUrl))
				.setDynamicLinkDomain(getString(R.string.dorsalia_fb_domain))
				.setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
				.setIosParameters(DynamicLink.IosParameters.Builder(getString(R.string.dorsalia_ios_namespace)).setAppStoreId("APP_STORE_ID").build())
				.buildShortDynamicLink()
				.addOnCompleteListener { task ->
					if (task.isSuccessful) {
						// The %s left in msgStr is filled with the short link. The place name was
						// already put in by string interpolation, its "%" doubled so format keeps it.
						sendShareEventIntent(String.format(msgStr, task.result!!.shortLink))
					} else {
						errorSharingEvent()
					}
				}.addOnFailureListener { e ->
					errorSharingEvent()
				}
    }

	private fun sendShareEventIntent(msg: String) {
		// Plain-text share chooser carrying the finished message.
		val share = Intent(Intent.ACTION_SEND)
		share.type = "text/plain"
		share.putExtra(Intent.EXTRA_SUBJECT, "Share Huddle Event..")
		share.putExtra(Intent.EXTRA_TEXT, msg)
		startActivity(Intent.createChooser(share, "Sharing Huddle Event..."))
	}

	private fun errorSharingEvent() {
		Toast.makeText(this@Place2Activity, "Sorry, there was an error sharing this event.", Toast.LENGTH_SHORT).show()
	}

	fun sendShareOfferIntent(msg: String) {
		val share = Intent(Intent.ACTION_SEND)
		share.type = "text/plain"
		// The subject is four literal dollar signs, each escaped so Kotlin doesn't read it as a
		// string template.
		share.putExtra(Intent.EXTRA_SUBJECT, "\$\$\$\$")
		share.putExtra(Intent.EXTRA_TEXT, msg)
		startActivity(Intent.createChooser(share, "Sharing Offer..."))
	}

	fun errorSharingOffer() {
		Toast.makeText(this@Place2Activity, "Sorry, there was an error sharing this offer.", Toast.LENGTH_SHORT).show()
	}

	/**
	 * Called with the finished place message; it opens a plain-text share chooser.
	 */
	fun sendSharePlaceIntent(msg: String) {
		val share = Intent(Intent.ACTION_SEND)
		share.type = "text/plain"
		share.putExtra(Intent.EXTRA_SUBJECT, "A New Place")
		share.putExtra(Intent.EXTRA_TEXT, msg)
		startActivity(Intent.createChooser(share, "Sharing Place..."))
	}

	fun errorSharingPlace() {
		Toast.makeText(this@Place2Activity, "Sorry, there was an error sharing this place.", Toast.LENGTH_SHORT).show()
	}

	override fun shareOfferClicked() {
	    val bundle = Bundle()
	    bundle.putString("place_id", place?.id)
	    bundle.putString("place_name", place?.name)
	    // Analytics is logged first and reads offer!!.id!!, so a current offer with an id is
	    // required even before the null checks below.
	    bundle.putString("user_offerId", offer!!.id!!)
        analytics.logEvent("offer_share", bundle)

        val off = offer
        val pl = place
        if (off?.id!=null && off.text!=null && pl?.id!=null && pl.name!=null) {
            // The link names both the place and the offer.
            val webUrl = String.format("https://%s/places/%s/offers/%s?utm_source=android&utm_medium=android&utm_campaign=offer", getString(R.string.dorsalia_web_host), pl.id, off.id)
            // Both the name and the offer text have % doubled. A name such as "100% Fans" and text
            // such as "50% off" become "100%% Fans" and "50%% off". String.format later turns them
            // back into single % signs while the final %s takes the short link.
            val msgStr = "Hey, get this offer for ${pl.name!!.replace("%", "%%")}.\n${off.text!!.replace("%", "%%")}\n%s"

            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(webUrl))
                    .setDynamicLinkDomain(getString(R.string.dorsalia_fb_domain))
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                    .setIosParameters(DynamicLink.IosParameters.Builder(getString(R.string.dorsalia_ios_namespace)).setAppStoreId("APP_STORE_ID").build())
                    .buildShortDynamicLink()
                    .addOnCompleteListener(ShareOfferLinkListener(this, msgStr))
                    .addOnFailureListener(ShareOfferFailureListener(this))
        }
	}

	fun shareSpecial(special: String) {
		// The special string is put into the URL path as given; place!!.id requires a loaded
		// place.
		val webUrl = String.format("https://%s/places/%s/specials/%s?utm_source=android&utm_medium=android&utm_campaign=special", getString(R.string.dorsalia_web_host), place!!.id, special)
		val msgStr = "Hey, check out this Special at ${place!!.name?.replace("%", "%%")}.\n%s"
		FirebaseDynamicLinks.getInstance()
				.createDynamicLink()
				.setLink(Uri.parse(webUrl))
				.setDynamicLinkDomain(getString(R.string.dorsalia_fb_domain))
				.setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
				.setIosParameters(DynamicLink.IosParameters.Builder(getString(R.string.dorsalia_ios_namespace)).setAppStoreId("APP_STORE_ID").build())
				.buildShortDynamicLink()
				.addOnCompleteListener { task ->
					if (task.isSuccessful) {
						// The short link fills the single %s left in msgStr.
						sendShareSpecialIntent(String.format(msgStr, task.result!!.shortLink))
					} else {
						errorSharingSpecial()
					}
				}.addOnFailureListener { e ->
					errorSharingSpecial()
				}
	}

	/**
	 * Plain-text share chooser for the finished special message.
	 */
	private fun sendShareSpecialIntent(msg: String) {
		val share = Intent(Intent.ACTION_SEND)
		share.type = "text/plain"
		share.putExtra(Intent.EXTRA_SUBJECT, "Share Huddle Special..")
		share.putExtra(Intent.EXTRA_TEXT, msg)
		startActivity(Intent.createChooser(share, "Sharing Huddle Special..."))
	}

	private fun errorSharingSpecial() {
		Toast.makeText(this@Place2Activity, "Sorry, there was an error sharing this Special.", Toast.LENGTH_SHORT).show()
	}

    /**
     * Creates the user's copy of the offer only when the read succeeded and found no document, so
     * an existing claim is never overwritten. The copy embeds the place, claimed now and not
     * redeemed, and unread.
     */
    private inner class SaveOfferListener : OnCompleteListener<DocumentSnapshot> {
        private var reference: DocumentReference

        constructor(reference: DocumentReference) : super() {
            this.reference = reference
        }

        override fun onComplete(task: Task<DocumentSnapshot>) {
            if (task.isSuccessful && !task.result.exists()) {
                val profileOffer = ProfileOffer()
                // This is the activity's own Place object, so clearing tvNetworks changes the
                // screen's place too, not only the embedded copy.
                val place = place
                if (place != null) {
                    place.claimedPlace?.tvNetworks = null
                }

                profileOffer.place = place
                profileOffer.claimed = true
                profileOffer.dateClaimed = Date()
                profileOffer.redeemed = false
                profileOffer.dateRedeemed = null
                profileOffer.read = false
                // Runs when the write completes, whether or not it succeeded. It then marks the
                // activity's state as claimed and not redeemed.
                reference.set(profileOffer).addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        this@Place2Activity.profileOffer = profileOffer
                        var offer = this@Place2Activity.offer
                        if (offer != null) {
                            offer.isClaimed = true
                        }
                        offer = this@Place2Activity.offer
                        if (offer != null) {
                            offer.isRedeemed = false
                        }
                        // Updates an open dialog, or opens one for the offer when none is open.
                        if (this@Place2Activity.offerFragment != null) {
                            this@Place2Activity.offerFragment?.updateProfileOffer(this@Place2Activity.profileOffer)
                        } else if (this@Place2Activity.offer != null) {
                            this@Place2Activity.showOfferDialog(this@Place2Activity
                                    .offer!!)
                        }

                        // initOffer redraws the save button from the new copy, and logClaimed
                        // records PLACE_CLAIM.
                        this@Place2Activity.initOffer()
                        this@Place2Activity.logClaimed()

                    }
                })
            }

        }
    }

    /**
     * Handles the active-offer query. It sets offer from the first document, shows or hides
     * placeOfferSection, and sets up the save button for the user's state. Views are looked up by
     * id each time they are used.
     */
    private inner class OfferQueryListener : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(task: Task<QuerySnapshot>) {
            // An unsuccessful query and an empty result are treated alike and hide the section in
            // the else branch below.
            if (task.isSuccessful() && task.result != null && !task.result.isEmpty()) {
                offer = task.result.documents[0].toObject<Offer>(Offer::class.java)
                var text: String? = null
                run {
                    val offer = offer
                    if (offer != null) {
                        text = offer.text
                    }
                }
                // An offer without text counts as no offer and hides the section.
                if (text != null) {
                    var offer = offer
                    Timber.d("Place Active Offer exists: %s", offer?.text)
                    var layout: RelativeLayout? = findViewById<RelativeLayout>(R.id.placeOfferSection)
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE)
                    }
                    // When the screen was launched for an offer, the section clicks itself after
                    // 200 ms. The click runs the listener set at the end of this method and opens
                    // the dialog. Because the post runs after this method returns, that listener
                    // is already attached.
                    if (this@Place2Activity.intentOfferId != null) {
                        layout = findViewById(R.id.placeOfferSection)
                        layout?.postDelayed(object : Runnable {
                            override fun run() {
                                val layout = findViewById<RelativeLayout>(R.id.placeOfferSection)
                                layout?.performClick()
                            }
                        }, 200)

                    }

                    var offerTextView: TextView? = findViewById<TextView>(R.id.placeOfferText)
                    if (offerTextView != null) {
                        offer = this@Place2Activity.offer
                        offerTextView?.setText(offer?.text)
                    }

                    var textView: TextView?
                    if (auth.getCurrentUser() != null && auth.getCurrentUser()!!.isAnonymous) {
                        textView = findViewById<TextView>(R.id.placeOfferSave)
                        textView?.setText("SAVE")
                        textView = findViewById<TextView>(R.id.placeOfferSave)
                        textView?.setTextColor(Color.WHITE)
                        textView = findViewById<TextView>(R.id.placeOfferSave)
                        textView?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@Place2Activity, R.drawable.place_offer_save_drawable),
                                null, null, null)
                        textView = findViewById<TextView>(R.id.placeOfferSave)
                        textView?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                claimOfferClicked()
                            }
                        })
                    } else if (auth.getCurrentUser() != null) {
                        // For a signed-in user, their copy of the offer decides the button. It
                        // shows USED when redeemed and SAVED when only saved, both greyed with the
                        // click removed. With no copy, the button is the active SAVE.
                        FirebaseFirestore.getInstance().collection("profiles")
                                .document(auth.getCurrentUser()!!.uid).collection("offers")
                                .document(offer!!.id!!).get().addOnSuccessListener { it ->
                                    if (it?.exists() == true) {
                                        val po = it.toObject(ProfileOffer::class.java)
                                        val redemptionColor = ContextCompat.getColor(this@Place2Activity, R.color.dorsaliaGreyDisabled)
                                        val savedBookmark = ContextCompat.getDrawable(this@Place2Activity, R.drawable.ic_icon_correct)
                                        if (savedBookmark != null) {
                                            savedBookmark.mutate()?.setColorFilter(redemptionColor, PorterDuff.Mode.SRC_ATOP)
                                        }
                                        // A null redeemed flag counts as not used.
                                        if (po != null && po.redeemed != null && po.redeemed!!) {
                                            var textView = findViewById<TextView>(R.id.placeOfferSave)
                                            textView?.setText("USED")
                                        } else {
                                            var textView = findViewById<TextView>(R.id.placeOfferSave)
                                            textView?.setText("SAVED")
                                        }
                                        var textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setCompoundDrawablesWithIntrinsicBounds(savedBookmark, null, null, null)

                                        textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setOnClickListener(null)

                                        textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setTextColor(redemptionColor)
                                    } else {
                                        var textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setText("SAVE")

                                        textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setTextColor(Color.WHITE)

                                        textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@Place2Activity, R.drawable.place_offer_save_drawable),
                                                null, null, null)

                                        textView = findViewById<TextView>(R.id.placeOfferSave)
                                        textView?.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                claimOfferClicked()
                                            }
                                        })
                                    }
                                }
                    }
                } else {
                    // The document exists but has no text, so the section is hidden as if there
                    // were no offer.
                    Timber.d("Place Active did not really exist")
                    var layout = findViewById<RelativeLayout>(R.id.placeOfferSection)
                    layout?.setVisibility(View.GONE)
                }
            } else {
                // There isn't an offer so make the view disappear
                Timber.d("No Place Active Offer")
                var layout = findViewById<RelativeLayout>(R.id.placeOfferSection)
                layout?.setVisibility(View.GONE)
            }

            val layout = findViewById<RelativeLayout>(R.id.placeOfferSection)
            // Set in every branch, even when the section is hidden. The intentOfferId auto-click
            // depends on it.
            layout?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showOfferDialog(offer!!)
                }
            })
        }
    }

    private inner class ProfileLoadListener : OnSuccessListener<DocumentSnapshot> {
        /**
         * Stores the profile, then loads up to six team documents into teams. An empty or
         * unsuccessful team query leaves teams as it was.
         */
        override fun onSuccess(snapshot: DocumentSnapshot?) {
            if (snapshot?.exists() == true) {
                profile = snapshot.toObject(Profile::class.java)

                // Load up to six of the profile's teams
                db.collection("profiles").document(auth.getCurrentUser()!!.uid)
                        .collection("teams").limit(6).get().addOnCompleteListener {
                            teamSnaps -> if (teamSnaps.isSuccessful()) {
                                if (!teamSnaps.result.isEmpty()) {
                                    teams = teamSnaps.result.toObjects(Team::class.java)
                                }
                            }
                        }
            }
        }
    }

    /**
     * A plain nested class, so it keeps the activity it was given in a field rather than through
     * an outer reference. It acts only on an existing copy: it marks it redeemed with the current
     * time, writes it back, and after the write completes calls loadOffer so the flags, dialog and
     * button refresh.
     */
    private class RedeemOfferListener : OnCompleteListener<DocumentSnapshot> {
        private var activity: Place2Activity
        private var reference: DocumentReference

        constructor(activity: Place2Activity, reference: DocumentReference) : super() {
            this.activity = activity
            this.reference = reference
        }

        override fun onComplete(task: Task<DocumentSnapshot>) {
            if (task.isSuccessful() && task.result.exists()) {
                val offer = task.result.toObject(ProfileOffer::class.java)
                if (offer != null) {
                    offer.redeemed = true
                    offer.dateRedeemed = Date()
                    reference.set(offer).addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            activity.loadOffer()
                        }
                    })
                }
            }
        }
    }

    private inner class RedeemListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // redeemOffer runs before the dialog is dismissed.
            redeemOffer()
            if (di != null) {
                di.dismiss()
            }
        }
    }

    private inner class NotNowListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // Records the refusal with no parameters and only closes the dialog; the offer is left
            // unchanged.
            analytics.logEvent("offer_redeem_not_now", null)
            if (di != null) {
                di.dismiss()
            }
        }
    }
}

/**
 * Stateless listener that only logs that a write completed. It holds no activity, so it can be
 * attached from anywhere.
 */
object SavedLogListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        Timber.d("saved")
    }
}

/**
 * Stateless companion to SavedLogListener that only logs a failed write.
 */
object SaveFailureLogListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Timber.d("not saved")
    }
}
