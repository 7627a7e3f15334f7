package tv.dorsalia.rabbletv.view.place

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer
import tv.dorsalia.rabbletv.model.firebase.Team
import java.util.Date

class Place2Activity {
    private inner class SaveOfferListener : OnCompleteListener<DocumentSnapshot> {
        private var reference: Ref.ObjectRef<DocumentReference>

        constructor(reference: Ref.ObjectRef<DocumentReference>) : super() {
            this.reference = reference
        }

        override fun onComplete(it: Task<DocumentSnapshot>) {
            // Nothing is written when the profile already holds this offer, so an earlier claim
            // and its redeemed state are never overwritten.
            if (!it.result.exists()) {
                val profileOffer = ProfileOffer()
                val place = place
                if (place != null) {
                    // The same place object is stored in the profile offer, so clearing its TV
                    // networks also clears them on the activity's own place.
                    place.getClaimedPlace()?.setTvNetworks(null)
                }

                // A null place is stored as-is; the claim is still written.
                profileOffer.setPlace(place)
                profileOffer.setClaimed(true)
                profileOffer.setDateClaimed(Date())
                profileOffer.setRedeemed(false)
                profileOffer.setDateRedeemed(null)
                profileOffer.setRead(false)
                // Local state is updated once the write completes, whatever the task's outcome,
                // because the task is not checked.
                reference.element.set(profileOffer).addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        this@Place2Activity.profileOffer = profileOffer
                        var offer = this@Place2Activity.offer
                        if (offer != null) {
                            offer.setClaimed(true)
                        }
                        offer = this@Place2Activity.offer
                        if (offer != null) {
                            offer.setRedeemed(false)
                        }
                        // An open offer fragment gets the new profile offer; only without one is
                        // the dialog shown, and only when an offer is loaded.
                        if (this@Place2Activity.offerFragment != null) {
                            val fragment = this@Place2Activity.offerFragment
                            fragment?.updateProfileOffer(this@Place2Activity.profileOffer)
                        } else if (this@Place2Activity.offer != null) {
                            this@Place2Activity.showOfferDialog(this@Place2Activity
                                    .offer!!)
                        }

                        // These run in both branches, after the local claimed and redeemed flags
                        // are set.
                        this@Place2Activity.initOffer()
                        this@Place2Activity.logClaimed()

                    }
                })
            }

        }
    }

    private inner class OfferQueryListener : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(qs: Task<QuerySnapshot>) {
            if (qs.isSuccessful() && qs.result != null && !qs.result.isEmpty()) {
                // Only the first matching document is used; any further results are ignored.
                offer = qs.result.documents[0].toObject<Offer>(Offer::class.java)
                var text: String? = null
                run {
                    val offer = offer
                    if (offer != null) {
                        text = offer.text
                    }
                }
                // An offer without text is treated like no offer, and the section is hidden.
                if (text != null) {
                    var offer = offer
                    val parameters = arrayOf<Any?>(offer?.text)
                    Timber.d("Place Active Offer exists: %s", *parameters)
                    var layout: RelativeLayout? = findViewById<RelativeLayout>(R.id.placeOfferSection)
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE)
                    }
                    // When an offer id is set, a click on the section is simulated 200 ms later.
                    // By then the click listener attached at the end of this method is in place,
                    // so the offer dialog opens automatically.
                    if (this@Place2Activity.offerId != null) {
                        layout = findViewById(R.id.placeOfferSection)
                        layout?.postDelayed(object : Runnable {
                            override fun run() {
                                val layout = findViewById<RelativeLayout>(R.id.placeOfferSection)
                                layout?.performClick()
                            }
                        }, 200)

                    }

                    var text: TextView? = findViewById<TextView>(R.id.placeOfferText)
                    if (text != null) {
                        offer = this@Place2Activity.offer
                        text.setText(offer?.text)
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
                        // Looks up profiles/{uid}/offers/{offerId}. The offer id must be non-null
                        // here.
                        FirebaseFirestore.getInstance().collection("profiles")
                                .document(auth.getCurrentUser()!!.uid).collection("offers")
                                .document(offer!!.id!!).get().addOnSuccessListener { it ->
                                    if (it?.exists() == true) {
                                        val po = it.toObject(ProfileOffer::class.java)
                                        val redemptionColor = ContextCompat.getColor(this@Place2Activity, R.color.dorsaliaGreyDisabled)
                                        val savedBookmark = ContextCompat.getDrawable(this@Place2Activity, R.drawable.ic_icon_correct)
                                        if (savedBookmark != null) {
                                            // Mutating first keeps the grey tint off other users
                                            // of the same drawable resource.
                                            savedBookmark.mutate()?.setColorFilter(redemptionColor, PorterDuff.Mode.SRC_ATOP)
                                        }
                                        // A null redeemed flag counts as not redeemed and shows
                                        // SAVED.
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
                                        // Once saved or used, the button no longer starts a claim.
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

            // Attached in every branch. When there is no offer the section is GONE, so it cannot
            // be clicked.
            val layout = findViewById<RelativeLayout>(R.id.placeOfferSection)
            layout?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showOfferDialog(offer!!)
                }
            })
        }
    }

    /**
     * Teams are only fetched when the profile document exists.
     */
    private inner class ProfileLoadListener : OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(it: DocumentSnapshot?) {
            if (it?.exists() == true) {
                profile = it.toObject(Profile::class.java)

                // Load up to six of the profile's teams
                db.collection("profiles").document(auth.getCurrentUser()!!.uid)
                        .collection("teams").limit(6).get().addOnCompleteListener {
                            teamSnaps -> if (teamSnaps.isComplete()) {
                                // An empty team list leaves the previously held teams unchanged.
                                if (!teamSnaps.result.isEmpty()) {
                                    teams = teamSnaps.result.toObjects(Team::class.java)
                                }
                            }
                        }
            }
        }
    }

    /**
     * The activity is held explicitly rather than through an inner-class reference.
     */
    private class RedeemOfferListener : OnCompleteListener<DocumentSnapshot> {
        private var activity: Place2Activity
        private var reference: DocumentReference

        constructor(activity: Place2Activity, reference: DocumentReference) : super() {
            this.activity = activity
            this.reference = reference
        }

        override fun onComplete(task: Task<DocumentSnapshot>) {
            // Nothing is redeemed unless a saved profile offer exists for this reference.
            if (task.isSuccessful() && task.result.exists()) {
                val offer = task.result.toObject(ProfileOffer::class.java)
                if (offer != null) {
                    offer.setRedeemed(true)
                    offer.setDateRedeemed(Date())
                    // The whole profile offer is rewritten with the redeemed flag and date. The
                    // offer is then reloaded when the write completes, whether it succeeded or
                    // not.
                    reference.set(offer).addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            activity.loadOffer()
                        }
                    })
                }
            }
        }
    }

    private object SavedLogListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            Timber.d("saved")
        }
    }

    private object SaveFailureLogListener : OnFailureListener {
        override fun onFailure(it: Exception) {
            Timber.d("not saved")
        }
    }

    private inner class RedeemListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // Redemption is started before the dialog is dismissed.
            redeemOffer()
            if (di != null) {
                di.dismiss()
            }
        }
    }

    private inner class NotNowListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // Declining only records an analytics event; the saved offer stays unredeemed.
            analytics.logEvent("offer_redeem_not_now", null)
            if (di != null) {
                di.dismiss()
            }
        }
    }
}
