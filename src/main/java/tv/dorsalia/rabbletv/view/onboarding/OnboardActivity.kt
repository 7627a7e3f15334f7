/*
 * Runs onboarding: the user types a team name, picks one of the live search results, and Next
 * signs them in and saves that choice before opening NavActivity. Each search writes a
 * SearchTeamsRequest to a new document in the search collection and reads matches from its res
 * subcollection, ordered by name, through a FirestoreRecyclerAdapter; recyclerListener and the
 * document's count field end the loading state. A pick detaches the text watcher, fills the field
 * and shows Next, and the clear button undoes that. Next signs in anonymously when nobody is
 * signed in, then adds authStateListener, which updates or creates the user's profile, copies the
 * chosen team under it and starts NavActivity. The watcher, the delayed search task and the
 * observer share teamSearchActive, handler and adapter.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.android.synthetic.main.activity_onboard.*

import timber.log.Timber

import javax.inject.Inject

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsRequest
import tv.dorsalia.rabbletv.view.main.NavActivity
import tv.dorsalia.rabbletv.view.main.TeamResultAdapter
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * This activity is passed to every TeamResultAdapter it builds, and onTeamSearchResultClicked is
 * the result-click callback it implements.
 */
class OnboardActivity : AppCompatActivity(), TeamSearchResultItem.TeamSearchResultItemListener {

    /**
     * Filled by DorsaliaApp.dagger.inject in onCreate; only DATA.createProfile is used, when a
     * signed-in user has no profile document yet.
     */
    @Inject lateinit var FB: FBStore

    /**
     * Replaced on every search; each new one is started and observed by recyclerListener, and it
     * is stopped when the next search or onDestroy replaces it.
     */
    private var adapter: FirestoreRecyclerAdapter<Team, TeamSearchResultItem>? = null
    /**
     * Watches the latest search document for its count field; only performTeamSearch sets it,
     * removing any earlier one first.
     */
    private var searchCountListener: ListenerRegistration? = null

    /**
     * Set in onCreate; lateinit, so any use before then throws.
     */
    private lateinit var DB: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Set when a result is picked and cleared by the clear button; the Next flow and
     * authStateListener read its id with !!, so they expect a pick.
     */
    var selectedTeam: Team? = null
    /**
     * Filled only after an anonymous sign-in; authStateListener gives it the uid and passes it to
     * createProfile when no profile document exists.
     */
    var profile: Profile? = null

    /**
     * Used as a "results arrived" signal: the first rows inserted for a search, or a search count
     * of 0, end the loading state.
     */
    val recyclerListener: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            hideProgress()
            teamSearchActive = false
            onboardClearTeam?.run {
                // teamSearchActive was just set to false, so the button shows exactly when the
                // field holds text; for example, rows arriving while the field reads "Ars" show
                // it.
                visibility = if (teamSelectEditText?.text != null && teamSelectEditText?.text!!.isNotEmpty() && !teamSearchActive) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Registered on Next once a user is signed in (anonymously if none was), so a signed-in user
     * is expected here.
     * Every path that reaches NavActivity first copies the selected team document into
     * profiles/{uid}/teams/{teamId}.
     */
    private val authStateListener: FirebaseAuth.AuthStateListener = FirebaseAuth.AuthStateListener {
        Timber.d("authStateListener")
        val auth: FirebaseAuth = FirebaseAuth.getInstance()
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this@OnboardActivity)
        // Firebase calls a listener as soon as it is added, so this runs right after the Next
        // handler registers it; with no current user it does nothing.
        if (auth.currentUser != null) {
            Timber.d("signed in as: %s", auth.currentUser?.uid)
            // A topic named after the uid, such as user_abc for uid abc, so messages can be
            // addressed to this one user.
            FirebaseMessaging.getInstance().subscribeToTopic("user_${auth.currentUser!!.uid}")
            val profileRef = DB.collection("profiles").document(auth.currentUser!!.uid)
            profileRef
                    .get()
                    .addOnSuccessListener {
                        var profile: Profile? = null
                        if (it != null && it.exists()) {
                            profile = it.toObject(Profile::class.java)
                            Timber.d("prrofile exists...")
                            // The stored profile is updated only when it maps and a team was
                            // picked; otherwise this branch neither navigates nor shows a message.
                            if (profile != null && selectedTeam != null) {
                                profile.selectedTeamId = selectedTeam!!.id
                                // Merging writes the loaded fields over the stored document
                                // without dropping other fields; the team read waits until this
                                // write completes, whether or not it succeeded.
                                profileRef.set(profile, SetOptions.merge()).addOnCompleteListener {
                                    DB.collection("teams").document(selectedTeam!!.id!!).get().addOnSuccessListener {
                                        if (it != null && it.exists()) {
                                            val team = it.toObject(Team::class.java)
                                            if(team != null) {
                                                // NavActivity starts once this write completes,
                                                // successful or not, and finish takes onboarding off
                                                // the back stack.
                                                DB.collection("profiles").document(auth.currentUser!!.uid).collection("teams").document(selectedTeam!!.id!!)
                                                        .set(team)
                                                        .addOnCompleteListener {
                                                            startActivity(NavActivity.newIntent(this@OnboardActivity))
                                                            finish()
                                                        }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Timber.d("profile does not exist, create")
                            // The activity's profile is non-null only after an anonymous sign-in;
                            // the local profile then refers to that same object for the analytics
                            // call below.
                            this@OnboardActivity.profile?.uid =  auth.currentUser!!.uid
                            profile = this@OnboardActivity.profile
                            // The first callback receives a Boolean; false shows one message and
                            // an error shows two, and in both cases the user stays here with
                            // progress shown and Next no longer responding.
                            FB.DATA.createProfile(this.profile!!).subscribe({
                                if (it) {
                                    Timber.d("Created profile: %s", profile?.uid)
                                    DB.collection("teams").document(selectedTeam!!.id!!).get().addOnSuccessListener {
                                        if (it != null && it.exists()) {
                                            val team = it.toObject(Team::class.java)
                                            if(team != null) {
                                                DB.collection("profiles").document(auth.currentUser!!.uid).collection("teams").document(selectedTeam!!.id!!)
                                                        .set(team)
                                                        .addOnCompleteListener {
                                                            this.startActivity(NavActivity.newIntent(this))
                                                            finish()
                                                        }
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(this@OnboardActivity, "Unable to create profile for sign in. Please contact Support.", Toast.LENGTH_SHORT).show()
                                }
                            }, {
                                Timber.e("Error creating profile: %s", it.message)
                                Toast.makeText(this@OnboardActivity, "Error creating profile", Toast.LENGTH_SHORT).show()
                                Toast.makeText(this@OnboardActivity, "Unable to create profile for sign in. Please contact Support.", Toast.LENGTH_SHORT).show()
                            })
                        }

                        // Runs as soon as the profile read succeeds, before any of the writes
                        // above finish; profile is the loaded or created one, or null when the
                        // document did not map.
                        firebaseAnalytics.logEvent("login", profile?.loginAnalyticsParams())
                    }
                    .addOnFailureListener {
                        // A failed read leaves the screen with progress shown and Next
                        // unresponsive.
                        Timber.e("Error fetching profile")
                        Toast.makeText(this@OnboardActivity, "Unable to create profile for sign in. Please contact Support.", Toast.LENGTH_SHORT).show()
                        Toast.makeText(this@OnboardActivity, "Error fetching profile", Toast.LENGTH_SHORT).show()
                    }
        }
    }

    /**
     * True from the moment the watcher starts a search until its first rows or a zero count
     * arrive; while true, more typing only reschedules teamSearchTask.
     */
    private var teamSearchActive = false
    /**
     * Created with the activity, so it posts to the main thread where views can be touched.
     */
    private val handler = Handler()
    private val teamSearchListener = object : TextWatcher {
        override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Texts shorter than 3 characters start nothing; for example "Ar" only updates the clear
        // button, while "Ars" starts a search.
        override fun afterTextChanged(txt: Editable?) {
            Timber.d("txt: %s", txt?.toString())
            if(txt != null) {
                if (txt.isNotEmpty()) {
                    if (txt.length >= 3) {
                        onboardLoadingProgress?.run {
                            isEnabled = true
                            visibility = View.VISIBLE
                        }
                        // The first qualifying keystroke searches at once; later ones while that
                        // search is pending only cancel the queued task.
                        if (!teamSearchActive) {
                            Timber.d("Adding search node...")
                            val searchDoc = DB.collection("search").document()
                            // The new document's id names the res subcollection that the adapter
                            // listens to.
                            searchDoc.set(SearchTeamsRequest(txt.toString()))
                            val query = DB.collection("search").document(searchDoc.id).collection("res").orderBy("name")
                            val options =
                                    FirestoreRecyclerOptions.Builder<Team>()
                                            .setQuery(query, Team::class.java)
                                            .build()
                            teamResults?.run {
                                visibility = View.VISIBLE
                                layoutManager = LinearLayoutManager(this@OnboardActivity)
                            }
                            // The previous search's adapter stops listening before it is replaced.
                            adapter?.stopListening()
                            adapter = TeamResultAdapter(this@OnboardActivity, options)
                            teamResults?.adapter = adapter
                            adapter?.startListening()
                            // The observer sees only inserts made after this point;
                            // performTeamSearch unregisters it from the adapter it replaces.
                            adapter?.registerAdapterDataObserver(recyclerListener)
                            teamSearchActive = true
                        } else {
                            handler.removeCallbacks(teamSearchTask)
                        }
                        // Both branches queue teamSearchTask, so typing "Arse" shortly after
                        // "Ars", while the first search is pending, runs one performTeamSearch 100
                        // ms after the last keystroke.
                        handler.postDelayed(teamSearchTask, 100)
                    }
                }
            }
            // The clear button stays hidden while a search is pending and reappears once results
            // arrive or none match.
            onboardClearTeam?.visibility = if(txt == null || txt.length <= 0 || teamSearchActive) View.GONE else View.VISIBLE
        }
    }

    /**
     * bringToFront keeps the spinner drawn above the result list and other siblings.
     */
    private fun showProgress() {
        onboardLoadingProgress?.run {
            isEnabled = true
            visibility = View.VISIBLE
            bringToFront()
        }
    }

    /**
     * INVISIBLE keeps the spinner's space in the layout, unlike GONE.
     */
    private fun hideProgress() {
        onboardLoadingProgress?.run {
            isEnabled = false
            visibility = View.INVISIBLE
        }
    }

    /**
     * Wraps the base context with Calligraphy so views inflated by this activity can use its
     * custom fonts.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard)

        // Must run before FB is used, which happens only later in authStateListener.
        DorsaliaApp.dagger.inject(this)

        DB = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        teamSelectEditText?.run {
            addTextChangedListener(teamSearchListener)
        }
        // The disclaimer string is rendered as HTML; a tap anywhere on it opens terms_url in
        // whatever app handles that URL.
        disclaimer_text?.text = Html.fromHtml(getString(R.string.disclaimer))
        disclaimer_text?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url))))
        }

       onboardClearTeam?.run {
           setOnClickListener {
               // With the watcher attached, clearing the text only hides the clear button and
               // starts no search; after a pick the watcher is detached and sees nothing.
               teamSelectEditText?.setText("")
               // Only the queued search task is cancelled; the current adapter keeps listening
               // while its list is hidden below.
               if(teamSearchActive) {
                   handler.removeCallbacks(teamSearchTask)
               }
               teamResults?.run {
                   visibility = View.GONE
               }

               onboardSelectedTeamIcon?.run {
                   visibility = View.GONE
               }
               // Next is hidden along with it, so no sign-in can start without a new pick.
               this@OnboardActivity.selectedTeam = null
               onboardClearTeam?.run {
                   visibility = View.GONE
               }
               onboardingNext?.run {
                   visibility = View.GONE
               }
               onboardingCheers?.run {
                   visibility = View.GONE
               }
               disclaimer_text?.run {
                   visibility = View.GONE
               }
               // Re-adds the watcher that onTeamSearchResultClicked removed, so typing searches
               // again; removed first, as it is still attached when no team was picked.
               teamSelectEditText?.removeTextChangedListener(teamSearchListener)
               teamSelectEditText?.addTextChangedListener(teamSearchListener)
           }
       }
    }

    override fun onDestroy() {
        // Paired with addAuthStateListener in the Next handler; removing a listener that was
        // never added is harmless.
        auth.removeAuthStateListener(authStateListener)
        // A pending search would start a new adapter after this one is stopped.
        handler.removeCallbacks(teamSearchTask)
        // Stops the adapter's Firestore listener and drops the count listener, so no snapshot
        // callbacks reach a destroyed activity.
        adapter?.stopListening()
        searchCountListener?.remove()
        super.onDestroy()
    }

    /**
     * Detaching the watcher first keeps setText(team.name) below from starting a search for the
     * chosen name.
     */
    override fun onTeamSearchResultClicked(team: Team) {
        Timber.d("onTeamSearchResultClicked: %s", team.name)
        selectedTeam = team
        teamSelectEditText?.removeTextChangedListener(teamSearchListener)
        disclaimer_text?.visibility = View.VISIBLE
        hideProgress()
        teamSelectEditText?.run {
            // The field, icon, result list and Next change 200 ms later, posted on the field's
            // message queue.
            postDelayed({
                teamSelectEditText?.setText(team.name)
                onboardSelectedTeamIcon?.run {
                    this.setIconForTeam(team)
                    visibility = View.VISIBLE
                }
                teamResults?.visibility = View.GONE
                onboardingCheers?.visibility = View.VISIBLE
                onboardingNext?.run {
                    visibility = View.VISIBLE
                    requestFocus()
                    setOnClickListener {
                        onboardClearTeam?.visibility = View.GONE
                        teamSelectEditText?.isEnabled = false
                        // Clearing the listener stops a second tap from starting a second sign-in;
                        // the failure path below sets it again.
                        onboardingNext?.setOnClickListener(null)

                        showProgress()

                        // An already signed-in user skips the anonymous sign-in; the listener
                        // saves the team to the stored profile and goes on to NavActivity.
                        if (auth.currentUser != null) {
                            Timber.d("onNext -- MainActivity")
                            auth.addAuthStateListener(authStateListener)
                        } else {
                            auth.signInAnonymously().addOnCompleteListener {
                                if (it.isSuccessful) {
                                    // The anonymous profile carries the team id only when that id
                                    // is non-empty.
                                    profile = Profile("ANONYMOUS", null)
                                    if(!selectedTeam?.id.isNullOrEmpty()) {
                                        profile!!.selectedTeamId = selectedTeam!!.id
                                    }
                                    auth.addAuthStateListener(authStateListener)
                                }
                            }.addOnFailureListener {
                                Toast.makeText(this@OnboardActivity, "Unable to sign in! Please contact support.", Toast.LENGTH_SHORT).show()
                                // Unlocks the form and sets Next up again, so the user can retry.
                                teamSelectEditText?.isEnabled = true
                                onboardClearTeam?.visibility = View.VISIBLE
                                onTeamSearchResultClicked(selectedTeam!!)
                            }
                        }
                    }
                }

                // Hides the soft keyboard from whichever view holds focus, normally Next after
                // requestFocus above.
                if (this@OnboardActivity.currentFocus != null) {
                    val imm: InputMethodManager =  getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(this@OnboardActivity.currentFocus!!.windowToken, 0)
                }
            }, 200)
        }

    }

    /**
     * The delayed search, posted by the watcher and removed by the watcher, the clear button and
     * onDestroy.
     */
    val teamSearchTask: Runnable = Runnable{
        performTeamSearch()
    }

    /**
     * Unlike the watcher's immediate search, this leaves teamSearchActive as it is; loading ends
     * through recyclerListener on the first inserted rows or a count of 0.
     */
    fun performTeamSearch() {
        Timber.d("performSearch")
        onboardLoadingProgress?.run {
            isEnabled = true
            visibility = View.VISIBLE
        }
        if(!teamSelectEditText?.text.isNullOrEmpty()) {
            if (teamSelectEditText.text!!.length >= 3) {
                showProgress()
                adapter?.stopListening()
                // Detaching the observer keeps late inserts from the old search from ending the
                // new search's loading state.
                adapter?.unregisterAdapterDataObserver(recyclerListener)

                val searchDoc = DB.collection("search").document()
                searchDoc.set(SearchTeamsRequest(teamSelectEditText.text.toString()))
                // A search that matches nothing inserts no rows; its "count" of 0 ends the loading
                // state instead.
                searchCountListener?.remove()
                // Compared with 0L because Firestore returns whole numbers as Long, so a boxed Int
                // 0 would never be equal.
                searchCountListener = searchDoc.addSnapshotListener { snap, _ -> if (snap?.get("count") == 0L) recyclerListener.onItemRangeInserted(0, 0) }
                val query = DB.collection("search").document(searchDoc.id).collection("res").orderBy("name")
                val options =
                        FirestoreRecyclerOptions.Builder<Team>()
                                .setQuery(query, Team::class.java)
                                .build()
                adapter = TeamResultAdapter(this@OnboardActivity, options)
                teamResults?.adapter = adapter
                adapter?.startListening()
                adapter?.registerAdapterDataObserver(recyclerListener)
            }
        }
    }

    companion object {
        /**
         * Builds an explicit intent with no extras; the screen reads none when it starts.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, OnboardActivity::class.java)
        }
    }
}
