/*
 * Shows a full-screen dialog where the signed-in user picks a team, first from their own teams in
 * Firestore and then from server-side search results once at least three characters are typed.
 * Each search writes a request document under "search" and binds a FirestoreRecyclerAdapter to
 * that document's "res" subcollection, so rows appear as result documents arrive. The first search
 * runs at once, and later ones are debounced through a Handler. A tapped row turns off further
 * searching and is reported to the host activity, which onAttach requires to implement
 * SearchTeamDialogListener.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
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
import android.widget.RelativeLayout

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.android.synthetic.main.fragment_search_team_dialog.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsRequest
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.main.TeamResultAdapter
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

/**
 * Implements the row listener so that TeamResultAdapter rows can call back
 * onTeamSearchResultClicked on this fragment.
 */
class SearchTeamDialogFragment : DialogFragment(), TeamSearchResultItem.TeamSearchResultItemListener {

    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Lists the user's own teams. It is stopped and set to null when the first search starts.
     */
    private var teamAdapter: FirestoreRecyclerAdapter<Team, TeamSearchResultItem>? = null
    /**
     * Replaced on every search; the previous adapter is stopped and its observer unregistered
     * before the new one is bound.
     */
    private var searchAdapter: FirestoreRecyclerAdapter<Team, TeamSearchResultItem>? = null
    private lateinit var listener: SearchTeamDialogListener
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Comes from the arguments or from a tapped row, and prefills the search field when the view
     * is created.
     */
    private var selectedTeam: Team? = null
    /**
     * False until the first search has run; that search is immediate and every later one goes
     * through the debounce.
     */
    private var searchStarted = false
    /**
     * Set by a row tap so that a debounced search still pending only hides the spinner and does
     * not replace the results.
     */
    private var suppressSearch = false
    private var searchEnabled = true
    /**
     * Bound to the looper of the thread that creates the fragment; it runs the debounced searches.
     */
    private val handler = Handler()

    interface SearchTeamDialogListener {
        fun cancel()
        fun onTeamSelected(team: Team)
    }

    // log the current selection state
    private fun logSelectedTeam() {
        Timber.d("validate.selectedTeam != null: %s", selectedTeam != null)
    }

    /**
     * Shared by both adapters: when rows are inserted it hides the spinner and scrolls to position
     * 0, so the first result is in view.
     */
    val recyclerListener = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            searchLoadingProgress?.isEnabled = false
            searchLoadingProgress?.visibility = View.GONE
            results?.scrollToPosition(0)
        }
    }

    /**
     * Runs on every focus gain. The team list is built only when neither adapter exists, so after
     * a search has started, focusing again keeps the search results.
     */
    private fun initTeamSearch() {
        Timber.d("initTeamSearch")
        // The user's teams are listed only while no list is live, so a later focus neither leaves
        // an adapter listening nor hides search results.
        if (auth.currentUser != null && teamAdapter == null && searchAdapter == null) {

            analytics.setUserId(auth.currentUser?.uid)

            searchLoadingProgress?.isEnabled = true
            searchLoadingProgress?.visibility = View.VISIBLE


            // The non-null assertion relies on the currentUser check above.
            var uid = auth.currentUser?.uid!!;
            // For a uid of abc the query reads the collection profiles/abc/teams.
            var teamsQuery = db.collection(String.format("profiles/%s/teams", uid));
            val options = FirestoreRecyclerOptions.Builder<Team>()
                    .setQuery(teamsQuery, Team::class.java)
                    .build()

            resultsLabel?.visibility = View.VISIBLE
            results?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            teamAdapter = TeamResultAdapter(this, options)
            results?.adapter = teamAdapter
            teamAdapter?.startListening()
            // Tells the text watcher that the team list is still listening and must be stopped
            // before the first search.
            hasLiveAdapter = true
            teamAdapter?.registerAdapterDataObserver(recyclerListener)
        }

        // Removing the watcher before adding it keeps repeated focus gains from registering it
        // twice, which would handle each keystroke twice.
        teamSearchText?.removeTextChangedListener(teamSearchListener)
        teamSearchText?.addTextChangedListener(teamSearchListener)
    }

    /**
     * Starts false and is read with a non-null assertion in the text watcher.
     */
    private var hasLiveAdapter: Boolean? = false

    /**
     * A single instance, so handler.removeCallbacks can cancel the pending run before a new one is
     * posted.
     */
    val teamSearchTask = Runnable {
        performTeamSearch()
    }

    private val teamSearchListener = object : TextWatcher {
        override fun afterTextChanged(txt: Editable?) {
            // Empty text only hides the clear button; the results on screen are left as they are.
            if (txt.isNullOrEmpty()) {
                teamClearText?.visibility = View.GONE
            } else {
                teamClearText?.visibility = View.VISIBLE
                // For example, "ab" shows the clear button but does not search, while "abc" does.
                if (txt!!.length >= 3) {
                    // only if we have at least 3 characters, start searching
                    if (hasLiveAdapter!!) {
                        // remove query as adapter/listener
                        teamAdapter?.stopListening()
                        hasLiveAdapter = false
                        teamAdapter = null
                    }
                    searchLoadingProgress?.isEnabled = true
                    searchLoadingProgress?.visibility = View.VISIBLE

                    if (!searchStarted) {
                        // first run: create the search request and listen for its results
                        val reference = db.collection("search").document()
                        val request = SearchTeamsRequest(txt.toString())
                        // The write is not awaited; the listener is attached right away and picks
                        // up results whenever they are written.
                        reference.set(request)
                        val query = db.collection("search").document(reference.id).collection("res").orderBy("name")
                        val options = FirestoreRecyclerOptions.Builder<Team>()
                                .setQuery(query, Team::class.java)
                                .build()
                        searchAdapter = TeamResultAdapter(this@SearchTeamDialogFragment, options)
                        results?.adapter = searchAdapter
                        searchAdapter?.startListening()
                        searchAdapter?.registerAdapterDataObserver(recyclerListener)
                        resultsLabel?.text = getString(R.string.results)
                        searchStarted = true
                    } else {
                        // remove last run callback
                        handler.removeCallbacks(teamSearchTask)
                        handler.postDelayed(teamSearchTask, 100)
                    }
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // empty
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // empty
        }
    }

    /**
     * Reads the field's text when it runs rather than the text at the time it was posted.
     */
    fun performTeamSearch() {
        // The flag is used up by one run, so the next keystroke searches again.
        if (suppressSearch) {
            suppressSearch = false
            searchLoadingProgress?.isEnabled = false
            searchLoadingProgress?.visibility = View.GONE
            return;
        }
        Timber.d("performSearch")
        searchLoadingProgress?.isEnabled = true
        searchLoadingProgress?.visibility = View.VISIBLE
        // The length is checked again because the text may have dropped below three characters
        // during the delay; in that case only the spinner is hidden.
        if (!teamSearchText?.text.isNullOrEmpty() && teamSearchText.text!!.length >= 3) {
            // Stopping the old adapter and unregistering the observer ends the old query, and its
            // inserts no longer hide the spinner or scroll the list.
            searchAdapter?.stopListening()
            searchAdapter?.unregisterAdapterDataObserver(recyclerListener)
            val reference = db.collection("search").document()
            val request = SearchTeamsRequest(teamSearchText.text.toString())
            reference.set(request)
            val query = db.collection("search").document(reference.id).collection("res").orderBy("_sort")
            val options = FirestoreRecyclerOptions.Builder<Team>()
                    .setQuery(query, Team::class.java)
                    .build()
            searchAdapter = TeamResultAdapter(this, options)
            results?.adapter = searchAdapter
            searchAdapter?.startListening()
            searchAdapter?.registerAdapterDataObserver(recyclerListener)
            searchLoadingProgress?.isEnabled = false
            searchLoadingProgress?.visibility = View.GONE
            // Hides the label that sits above the results.
            resultsLabel?.visibility = View.GONE
        } else {
            searchLoadingProgress?.isEnabled = false
            searchLoadingProgress?.visibility = View.GONE
        }
    }

    /**
     * The host must implement SearchTeamDialogListener, otherwise attaching throws. The listener
     * receives the selected team and the cancel from the close button.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is SearchTeamDialogListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement SearchTeamDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fields, including the adapters and searchStarted, across configuration
        // changes.
        retainInstance = true
        val args = arguments
        if (args != null) {
            Timber.d("setting args")
            // newInstance may have stored a null team, in which case nothing is prefilled.
            selectedTeam = args.getParcelable(ARG_SEARCH_TEAM)
            Timber.d("selected team: %s", selectedTeam?.name)
        }
    }

    /**
     * Builds an untitled, white, full-screen dialog. Back presses are passed to the activity's
     * onBackPressed instead of closing the dialog directly.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = RelativeLayout(activity)
        v.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                getActivity()?.onBackPressed()
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(v)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_team_dialog, container, true)
    }

    /**
     * Cancels a pending search so it cannot run after the views are gone, then stops both
     * adapters' Firestore listeners.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(teamSearchTask)
        teamAdapter?.stopListening()
        searchAdapter?.stopListening()
        super.onDestroyView()
    }

    /**
     * suppressSearch covers a search that is already scheduled, and removing the watcher keeps
     * later text changes from starting new ones.
     */
    override fun onTeamSearchResultClicked(team: Team) {
        Timber.d("onTeamSearchResultClicked: %s", team.name)
        selectedTeam = team
        suppressSearch = true
        logSelectedTeam()
        teamSearchText?.removeTextChangedListener(teamSearchListener)
        listener.onTeamSelected(selectedTeam!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DorsaliaApp.dagger.inject(this)

        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
        // analytics is only assigned when a context is present, and initTeamSearch uses it.
        if (context != null) {
            analytics = FirebaseAnalytics.getInstance(context!!)
        }


        // The text is set before the focus listener is attached and before the watcher is
        // registered, so prefilling does not start a search.
        if (selectedTeam != null) {
            teamSearchText?.setText(selectedTeam?.name)
        }
        teamSearchText?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // Posting defers showSoftInput until the current focus change has been
                    // handled.
                    teamSearchText.post(object : Runnable {
                        override fun run() {
                            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.showSoftInput(teamSearchText, InputMethodManager.SHOW_IMPLICIT)
                        }
                    })
                    initTeamSearch()
                }
            }
        }

        teamClearText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clearing the text also clears the selection, and refocusing lets the team list
                // or results show again through the focus listener.
                teamSearchText?.setText("")
                teamSearchText?.requestFocus()
                selectedTeam = null
                logSelectedTeam()
            }
        })

        searchClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.cancel()
            }
        })

        // Enlarges the close button's touch area by 8 dp on each side; for example, a 40 dp button
        // gets a 56 dp target. The work is posted so the hit rect is read after layout.
        if (searchClose != null && searchClose.parent != null) {
            val parent = searchClose.parent as View
            parent.post(object : Runnable {
                override fun run() {
                    val rect = Rect()
                    val padding = UIUtils.dpToPx(context, 8)
                    searchClose?.getHitRect(rect)
                    rect.top -= padding
                    rect.left -= padding
                    rect.bottom += padding
                    rect.right += padding
                    parent.touchDelegate = TouchDelegate(rect, searchClose)
                }
            })
        }

        // When this moves focus, the focus listener shows the keyboard and runs initTeamSearch,
        // which lists the user's teams.
        teamSearchText?.requestFocus()

        logSelectedTeam()
    }

    companion object {

        private val ARG_SEARCH_TEAM = "ARG_SEARCH_TEAM"

        /**
         * A null team is allowed. onCreate then reads null and the field starts empty.
         */
        fun newInstance(team: Team?): SearchTeamDialogFragment {
            val fragment = SearchTeamDialogFragment()
            val args = Bundle()
            args.putParcelable(ARG_SEARCH_TEAM, team)
            fragment.arguments = args
            return fragment
        }
    }

}
