/*
 * Shows a full-screen dialog where a signed-in user picks up to six teams to follow, stored in
 * Firestore under profiles/<uid>/teams. When the view is created it loads the saved teams into a
 * horizontal selection adapter and lists popular teams from teamStats. Typing three or more
 * characters replaces that list with the results of a search request document. Adding and removing
 * go through tryAddTeam and tryRemoveTeam, and onTeamsChanged compares the selection with the
 * teams loaded at open to show or hide the save button. Saving sets selectedTeamId on the profile,
 * then runs SaveTeamsTransaction, whose listeners read this fragment's fields back.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.android.synthetic.main.fragment_search_teams.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.TeamStat
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsRequest
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.team.PopularTeamsAdapter
import tv.dorsalia.rabbletv.view.team.SelectTeamsAdapter
import tv.dorsalia.rabbletv.view.team.SelectedTeamsAdapter
import tv.dorsalia.rabbletv.view.team.TeamSelectListener
import tv.dorsalia.rabbletv.view.team.TeamSelectionAdapter

/**
 * The three adapters are built with this fragment, and the overrides below are the callbacks they
 * reach it through.
 */
class SearchTeamsDialogFragment:DialogFragment(), SelectedTeamsAdapter.SelectedTeamsListener, TeamSelectListener, TeamSelectionAdapter.SelectedTeamsListener {


    companion object {
        fun newInstance(): SearchTeamsDialogFragment {
            return SearchTeamsDialogFragment()
        }
    }

    /**
     * Assigned in onViewCreated and internal so SaveTeamsTransaction can use them. Reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var db:FirebaseFirestore
    internal lateinit var auth: FirebaseAuth

    /**
     * Only assigned when a context is available in onViewCreated.
     */
    internal lateinit var analytics: FirebaseAnalytics

    /**
     * Null until the saved-teams fetch succeeds. Until then, adds are dropped, removals are
     * refused and the selected count is 0.
     */
    internal var selectedAdapter:TeamSelectionAdapter? = null
    private var popularAdapter: PopularTeamsAdapter? = null
    private var searchAdapter: SelectTeamsAdapter? = null

    /**
     * Set in onAttach from the host activity. The close button and SaveTeamsCompleteListener
     * report the chosen default team through it.
     */
    internal lateinit var listener: SearchTeamsDialogFragment.SearchTeamsListener

    interface SearchTeamsListener {
        fun onCloseSearchTeams(defaultTeam:Team)
        fun onUseMyTeamsSelected()
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * SearchTeamsListener.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context is SearchTeamsDialogFragment.SearchTeamsListener) {
            this.listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement SearchTeamsListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so initialTeams, onboarding and cellSize
        // keep their values. Views are still rebuilt and onViewCreated runs again.
        retainInstance = true
    }

    /**
     * Builds a title-less, white, full-screen dialog around an empty RelativeLayout. Back presses
     * are forwarded to the host activity instead of only dismissing the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var relativeLayout: RelativeLayout = RelativeLayout(activity)
        relativeLayout.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val dialog = object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                activity?.onBackPressed()
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(relativeLayout)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_teams, container, true)
    }

    /**
     * Cancels any pending debounced search and stops both Firestore adapters, so no snapshot
     * listener keeps updating views that are gone.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(searchTask)
        popularAdapter?.stopListening()
        searchAdapter?.stopListening()
        super.onDestroyView()
    }

    /**
     * Teams without a non-empty id are ignored. Others go through the same keep-at-least-one check
     * as tryRemoveTeam.
     */
    override fun onTeamClicked(team: Team) {
        if(team.id!=null && team.id!!.length>0){
            tryRemoveTeam(team.id!!)
        }
    }

    /**
     * Shows the save button only when the selection differs from the teams loaded at open. Two
     * lists count as equal when they have the same size and each id is found in the other,
     * ignoring case. For example, initial [A,B] and selected [b,A] hide the button, while [A] and
     * [A,C] show it. With no initial teams, any non-empty selection shows it.
     */
    override fun onTeamsChanged() {
        Timber.d("saveValidate")

        if(initialTeams!=null && initialTeams!!.size>0){
            Timber.d("had initial teams")
            val iTeams: List<Team>? = initialTeams
            val sTeams: List<Team>? = selectedAdapter?.selectedTeams

            if(selectedAdapter!=null && sTeams!=null && selectedAdapter!!.itemCount>0){
                if(iTeams!!.size == sTeams!!.size && iTeams!!.all { containsTeam(it.id!!, sTeams!!) } && sTeams!!.all { containsTeam(it.id!!,iTeams!!) }){
                    Timber.d("had initial teams, has selected teams and they're the same")
                    hideSaveButton()
                } else {
                    Timber.d("had initial teams, has selected teams and they're different")
                    showSaveButton()
                }
            }else {
                // An empty selection when teams were loaded hides the button rather than allowing
                // a save of nothing.
                Timber.d("had initial teams, deselected to none shouldn't happen")
                hideSaveButton()
            }
        }else {
            Timber.d("had no initial teams")

            if(selectedAdapter!=null && selectedAdapter!!.itemCount>0){
                Timber.d("No initial teams but has teams now")
                showSaveButton()
            }else {
                Timber.d("No initial team and hasn't selected any")
                hideSaveButton()
            }
        }
    }

    /**
     * Teams stored for the user when the view was created. It is null until the fetch succeeds and
     * an empty list when none are stored. Save logic diffs the selection against it.
     */
    var initialTeams: List<Team>? = null

    /**
     * Once the first search adapter exists, later text changes go through the debounced searchTask
     * instead.
     */
    private var searchStarted:Boolean = false
    /**
     * Set by the caller before the view is created. It changes the hint and the top margins.
     */
    var onboarding:Boolean = false
    /**
     * Pixel height of each selected-team background slot, computed once unless set beforehand.
     */
    var cellSize:Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DorsaliaApp.dagger.inject(this)

        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        if(context!=null)
            analytics = FirebaseAnalytics.getInstance(context!!)

        if (cellSize == null && context != null) {
            val screenSize: Point = UIUtils.getRealScreenSize(context!!)
            // For example, a screen 1080 px wide gives 180 px cells, one sixth of the width.
            cellSize = screenSize.x / 6
        }

        if (cellSize != null) {
            Timber.d("got cell size")
            // Six slots match the six-team limit enforced in tryAddTeam.
            val backgrounds: List<ImageView> = listOf(selectedTeamBackground0,
                    selectedTeamBackground1,
                    selectedTeamBackground2,
                    selectedTeamBackground3,
                    selectedTeamBackground4,
                    selectedTeamBackground5)

            for (background in backgrounds) {
                val layoutParams = background.layoutParams
                layoutParams.height = cellSize!!
                background.layoutParams = layoutParams
            }

            // Bottom padding equals the cell height plus 16dp, for example 180 px plus 16dp
            // converted to pixels.
            teamSearchResults?.setPadding(teamSearchResults.paddingLeft,teamSearchResults.paddingTop,teamSearchResults.paddingRight, cellSize!!+ UIUtils.dpToPx(context,16) )

        }

        // Without a signed-in user no data loads, and selectedAdapter and popularAdapter stay
        // null.
        if (auth.currentUser != null) {
            analytics.setUserId(auth.currentUser?.uid)

            searchTeamsLoadingProgress?.isEnabled = true
            searchTeamsLoadingProgress?.visibility = View.VISIBLE
            // Loads the saved teams once. An empty snapshot yields an empty list rather than null,
            // so onTeamsChanged takes the no-initial-teams path.
            db.collection(String.format("profiles/%s/teams", auth.currentUser!!.uid)).get().addOnSuccessListener { querySnapshot ->
                initialTeams = if (!querySnapshot.isEmpty) querySnapshot.toObjects(Team::class.java) else ArrayList()
                // The adapter gets its own copy, so selection edits leave initialTeams as the
                // saved state for comparison.
                val teamArrayList = ArrayList<Team>()

                if(initialTeams!=null){
                    for(initialTeam in initialTeams!!){
                        teamArrayList.add(initialTeam)
                    }
                }

                selectedTeams?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false)
                selectedAdapter = TeamSelectionAdapter(this, teamArrayList)
                selectedTeams?.adapter = selectedAdapter

            }.addOnFailureListener(CurrentTeamsFailureListener)

            // The ten teamStats with the highest fanCount, most fans first.
            val teamStatsQuery = db.collection("teamStats").orderBy("fanCount", Query.Direction.DESCENDING).limit(10)

            val teamStatsOptions = FirestoreRecyclerOptions.Builder<TeamStat>()
                    .setQuery(teamStatsQuery, TeamStat::class.java)
                    .build()


            teamSearchResults?.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false)
            popularAdapter = PopularTeamsAdapter(this, teamStatsOptions)
            teamSearchResults?.adapter = popularAdapter
            popularAdapter?.startListening()
            // Lets the first qualifying keystroke stop and drop the popular adapter exactly once.
            popularActive = true
            // The spinner shown for the saved-teams fetch is hidden once popular rows are
            // inserted.
            popularAdapter?.registerAdapterDataObserver(recyclerListener)
        }

        // Both branches hide teamSearchAllTeams. Onboarding also changes the hint and pushes the
        // close, all-teams and save views below the status bar.
        if(onboarding){
            teamSearchAllTeams?.visibility = View.GONE
            teamSearchSearchText?.hint = "Who are your favorite teams?"

            // The cast requires each view to have RelativeLayout.LayoutParams. A null view throws
            // on the cast.
            fun applyStatusBarTopMargin(view: View?) {
                val layoutParams = view?.layoutParams as RelativeLayout.LayoutParams

                layoutParams.topMargin = UIUtils.getStatusBarHeight(activity) + UIUtils.dpToPx(context,16)

                view.layoutParams = layoutParams
            }
            applyStatusBarTopMargin(teamSearchClose)
            applyStatusBarTopMargin(teamSearchAllTeams)
            applyStatusBarTopMargin(saveTeams)

        }else {
            teamSearchAllTeams?.visibility = View.GONE
        }

        teamSearchClose?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val sTeams: List<Team>? = selectedAdapter?.selectedTeams
                // Closing is refused before the saved teams load or when the selection is empty.
                // Otherwise the first selected team is passed on as the default. Closing never
                // saves.
                if (initialTeams == null || (sTeams != null && sTeams.count()==0)) {
                    Toast.makeText(context, "Must select at least 1 team!", Toast.LENGTH_SHORT).show()
                } else {
                    listener.onCloseSearchTeams(sTeams!![0])
                }
            }
        })


        teamSearchSearchText?.addTextChangedListener(object: TextWatcher {
            // Empty text or fewer than three characters does nothing, so deleting back to short
            // text keeps the last results on screen. The first qualifying text searches at once,
            // and later text is debounced.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty())
                    return

                if(s!!.length >= 3){
                    if(popularActive){
                        popularAdapter?.stopListening()
                        popularActive = false
                        popularAdapter = null
                    }
                    searchTeamsLoadingProgress?.isEnabled = true
                    searchTeamsLoadingProgress?.visibility = View.VISIBLE

                    if(!searchStarted){
                        // A search is a SearchTeamsRequest written to a new search document. The
                        // list shows whatever documents appear in that document's res
                        // subcollection, ordered by name.
                        val newDocumentRef: DocumentReference = db.collection("search").document()
                        newDocumentRef.set(SearchTeamsRequest(s.toString()))
                        val teamsQuery = db.collection("search").document(newDocumentRef.id).collection("res").orderBy("name")
                        val options = FirestoreRecyclerOptions.Builder<Team>()
                                .setQuery(teamsQuery, Team::class.java)
                                .build()
                        searchAdapter = SelectTeamsAdapter(this@SearchTeamsDialogFragment, options)
                        teamSearchResults?.adapter = searchAdapter
                        searchAdapter?.startListening()
                        searchAdapter?.registerAdapterDataObserver(recyclerListener)
                        teamsResultLabel?.text = getString(R.string.results)

                        searchStarted = true
                        searchTeamsLoadingProgress?.isEnabled = false
                        searchTeamsLoadingProgress?.visibility = View.GONE
                    }else {
                        // Each keystroke resets the 100 ms timer, so only text left unchanged for
                        // 100 ms starts a new search.
                        handler.removeCallbacks(searchTask)
                        handler.postDelayed(searchTask, 100)
                    }
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        teamSearchSearchText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Posted to a later pass of the UI loop. It asks for the keyboard on both gaining
                // and losing focus.
                teamSearchSearchText.post {
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(teamSearchSearchText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        })

        // Requesting focus fires the listener above, which opens the keyboard as the dialog
        // appears.
        teamSearchSearchText.requestFocus()
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment, where searchTask then runs.
     */
    private val handler = Handler()

    val searchTask = object: Runnable {
        override fun run() {
            performSearch()
        }
    }

    /**
     * Rereads the current text rather than the text that scheduled it. For three or more
     * characters it detaches the old search adapter and observer, then builds a new adapter on a
     * fresh search document. Shorter or empty text only hides the spinner.
     */
    fun performSearch(){
        Timber.d("performSearch")
        searchTeamsLoadingProgress?.isEnabled = true
        searchTeamsLoadingProgress?.visibility = View.VISIBLE

        if(teamSearchSearchText?.text == null || teamSearchSearchText.text!!.length == 0){
            searchTeamsLoadingProgress?.isEnabled = false
            searchTeamsLoadingProgress?.visibility = View.GONE
            return
        }

        if(teamSearchSearchText.text!!.length >= 3){
            searchAdapter?.stopListening()
            searchAdapter?.unregisterAdapterDataObserver(recyclerListener)
            val newDocumentRef: DocumentReference = db.collection("search").document()
            newDocumentRef.set(SearchTeamsRequest(teamSearchSearchText.text.toString()))
            val teamsQuery = db.collection("search").document(newDocumentRef.id).collection("res").orderBy("name")

            val options = FirestoreRecyclerOptions.Builder<Team>()
                    .setQuery(teamsQuery, Team::class.java)
                    .build()
            searchAdapter = SelectTeamsAdapter(this@SearchTeamsDialogFragment, options)
            teamSearchResults?.adapter = searchAdapter
            searchAdapter?.startListening()
            searchAdapter?.registerAdapterDataObserver(recyclerListener)
            searchTeamsLoadingProgress?.isEnabled = false
            searchTeamsLoadingProgress?.visibility = View.GONE
        } else {
            searchTeamsLoadingProgress?.isEnabled = false
            searchTeamsLoadingProgress?.visibility = View.GONE
        }
    }

    /**
     * Caps the selection at six. For example, with six selected, a seventh shows a toast and
     * nothing changes. Before the saved teams load, the add is dropped silently.
     */
    override fun tryAddTeam(team: Team) {
        val sTeams: List<Team>? = selectedAdapter?.selectedTeams

        if(sTeams!=null && sTeams.count() == 6 ){
            Toast.makeText(context,"Six is the max number of teams you can follow.", Toast.LENGTH_SHORT).show()
        }else {
            selectedAdapter?.addTeam(team)
        }

    }

    /**
     * Refuses to drop the last team, and refuses every removal before the selection adapter
     * exists. A removal also clears the mark in both result lists and unsubscribes from the topic
     * at once, before any save.
     */
    override fun tryRemoveTeam(teamId: String) {
        val sTeams: List<Team>? = selectedAdapter?.selectedTeams

        if(sTeams == null || sTeams.count() == 1){
            Toast.makeText(context, "You must have at least one team!", Toast.LENGTH_SHORT).show()
        } else {
            selectedAdapter?.removeTeam(teamId)

            popularAdapter?.deselect(teamId)

            searchAdapter?.deselect(teamId)

            FirebaseMessaging.getInstance().unsubscribeFromTopic(teamId.replace("&", ""))
        }
    }

    /**
     * True while popularAdapter is listening. The text watcher clears it when it drops the popular
     * list.
     */
    private var popularActive: Boolean = false

    /**
     * Shared by the popular and search adapters. Only inserted rows hide the spinner, so a query
     * that returns no rows leaves it to the code that started that query.
     */
    val recyclerListener:RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver(){

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            searchTeamsLoadingProgress?.isEnabled = false
            searchTeamsLoadingProgress?.visibility = View.GONE
        }

    }

    /**
     * Each call installs a fresh click handler. The first click removes it, so one showing of the
     * button triggers at most one save.
     */
    private fun showSaveButton(){
        saveTeams?.visibility = View.VISIBLE
        saveTeams?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Disable button so there are no multi-posts
                saveTeams?.isEnabled = false
                saveTeams?.setOnClickListener(null)
                doSaveTeams()
            }
        })
    }

    /**
     * Writes the first selected team as selectedTeamId with a merge, so other profile fields stay.
     * It then runs SaveTeamsTransaction to sync the teams subcollection. The merge write is
     * outside the transaction and is not awaited.
     */
    private fun doSaveTeams() {
        var sTeams: List<Team> =  selectedAdapter!!.selectedTeams

        val teamId = sTeams[0].id!!
        val selectedTeamHash = hashMapOf<String, Any>("selectedTeamId" to teamId)

        Timber.d("Setting selectedTeamId: %s", teamId)
        db.collection("profiles").document(auth.currentUser!!.uid).set(selectedTeamHash, SetOptions.merge())

        // On success, the completion listener closes the dialog and subscribes to topics. On
        // failure, a toast is shown.
        if (sTeams.size > 0 && auth.currentUser != null) {
            db.runTransaction(SaveTeamsTransaction(this, sTeams))
                    .addOnCompleteListener(SaveTeamsCompleteListener(this))
                    .addOnFailureListener(SaveTeamsFailureListener(this))
        } else {
            Toast.makeText(context, "Must select at least 1 team!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A linear scan comparing ids ignoring case, so "abc" matches "ABC". Every team in the list
     * must have a non-null id. Used by onTeamsChanged and SaveTeamsTransaction.
     */
    internal fun containsTeam(teamId: String, teams:List<Team>): Boolean {
        for (team in teams) {
            if (team.id!!.equals(teamId, true)) {
                return true
            }
        }

        return false
    }

    /**
     * Also removes the click handler, so a hidden button cannot start a save.
     */
    private fun hideSaveButton(){
        saveTeams?.visibility = View.GONE
        saveTeams?.setOnClickListener(null)
    }

    /**
     * False until the selection adapter exists.
     */
    override fun isTeamSelected(teamId: String): Boolean {
        if (selectedAdapter != null && selectedAdapter!!.contains(teamId)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Counts the selection adapter's items, and returns 0 before the saved teams load.
     */
    override fun numTeamsSelected(): Int {
        if (selectedAdapter != null) {
            return selectedAdapter!!.itemCount
        } else {
            return 0
        }
    }
}
