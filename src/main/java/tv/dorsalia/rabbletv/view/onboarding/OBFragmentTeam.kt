package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsRequest
import tv.dorsalia.rabbletv.view.main.StaticTeamAdapter
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

/**
 * Onboarding step that searches teams through a Firestore request document and hands the chosen
 * team to the host activity.
 */
class OBFragmentTeam : Fragment(), TeamSearchResultItem.TeamSearchResultItemListener {

    // region variables

    private var listener: OBFragmentTeamListener? = null

    internal var firestore: FirebaseFirestore? = null
    internal var adapter: StaticTeamAdapter? = null
    var base: String? = null
    /**
     * True from the moment initSearch writes a request until its results have been loaded into the
     * adapter.
     */
    var fetchingInitial = false
    private var searching = false
    /**
     * Tracks whether recyclerListener is registered, so initSearch can unregister it before a new
     * search starts.
     */
    var recyclerListenerAttached = false
    /**
     * Assigned only after the search document write completes; SearchResultsListener removes its
     * own request's registration once results are read.
     */
    internal lateinit var searchListener: ListenerRegistration

    // default team = PACKERS
    private val defaultTeamId = "NFL_GREEN_BAY_PACKERS"

    // endregion

    // region view members

    val recyclerListener: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        // Any rows inserted after the initial results end the loading state.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            hideLoading()
            searching = false
        }
    }


    private val searchTextWatcher = object : TextWatcher {
        override fun afterTextChanged(ed: Editable?) {
            Timber.d("afterTextChanged: %s", ed?.toString())

            // Empty text hides the results, one or two characters hide them and clear base, and
            // three or more either start a server search or filter locally.
            if (!(ed == null || ed.isEmpty())) {

                if (ed.length < 3) {
                    // hide the results box if within 3 letters of clearing
                    view?.findViewById<RecyclerView>(R.id.obTeamResults)?.visibility = View.GONE
                    // With base cleared, the next text of three or more characters starts a fresh
                    // server search.
                    base = null
                } else {

                    // No search is active yet, or the text no longer starts with base, so typing
                    // "gre" writes a request with base "gre".
                    if ((base == null || base!!.isEmpty() || !ed.startsWith(base!!, true)) && ed.length >= 3) {
                        // no existing search, create a new one
                        Timber.d("initial search")

                        base = ed.toString()
                        initSearch(base!!)
                    }
                    // if no base has been set or our new text starts with the base then we are still filtering within the same scope
                    else if (base == null || ed.startsWith(base.toString(), true)) {
                        Timber.d("filter search")

                        // no valid base yet, start a new search
                        if (base == null || base!!.isEmpty()) {
                            base = ed.toString()
                            initSearch(base!!)
                        }

                        // just tell the adapter what it needs to know to filter on
                        adapter?.setSearchText(ed.toString())
                    }
                }

            } else {
                // empty text, hide the results box
                view?.findViewById<RecyclerView>(R.id.obTeamResults)?.visibility = View.GONE
                base = null
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    // endregion

    internal fun hideLoading() {
        // INVISIBLE keeps the spinner's layout space, so the views around it do not shift.
        view?.findViewById<ProgressBar>(R.id.obTeamLoading)?.isEnabled = false
        view?.findViewById<ProgressBar>(R.id.obTeamLoading)?.visibility = View.INVISIBLE
    }

    private fun initSearch(s: String) {
        Timber.d("initSearch")

        // show the progress indicator
        view?.findViewById<ProgressBar>(R.id.obTeamLoading)?.isEnabled = true
        view?.findViewById<ProgressBar>(R.id.obTeamLoading)?.visibility = View.VISIBLE
        view?.findViewById<ProgressBar>(R.id.obTeamLoading)?.bringToFront()

        // Detached so inserts into the old adapter cannot hide the spinner while the new search
        // runs.
        if (recyclerListenerAttached) {
            recyclerListenerAttached = false
            adapter?.unregisterAdapterDataObserver(recyclerListener)
        }

        fetchingInitial = true
        val ref = firestore!!.collection("search").document()
        // The request takes the field's current text, which matches s when called from the text
        // watcher.
        val teamText = view!!.findViewById<AppCompatEditText>(R.id.obTeamEditText).text.toString()
        val request = SearchTeamsRequest(teamText)

        // A failed write is only logged, and the completion listener still runs afterwards.
        ref.set(request)
                .addOnFailureListener(FailureLogger)
                .addOnCompleteListener(SearchCompleteListener(this, ref))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OBFragmentTeamListener, otherwise attaching throws.
        if (context is OBFragmentTeamListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OBFragmentTeamListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_obfragment_team, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that late Firestore callbacks after detach do not reach the activity.
        listener = null
    }

    override fun onTeamSearchResultClicked(team: Team) {
        listener?.onTeamClicked(team)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        firestore = FirebaseFirestore.getInstance()

        // need to hide some elements when the edit text is focused
        view.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, gainFocus: Boolean) {
                if (gainFocus) {
                    view.findViewById<ImageView>(R.id.obTeamImage)?.visibility = View.GONE
                    view.findViewById<TextView>(R.id.obTeamTitle)?.visibility = View.GONE
                    view.findViewById<TextView>(R.id.obTeamText)?.visibility = View.GONE
                }
            }
        }

        // monitor text changes for search queries
        view.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.addTextChangedListener(searchTextWatcher)

        view.findViewById<TextView>(R.id.obTeamNotNow)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // get team
                firestore?.collection("teams")?.document(defaultTeamId)?.get()?.addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                    override fun onComplete(task: Task<DocumentSnapshot>) {
                        // call the our interface listener with the team
                        // we need to load the team from firebase
                        val team = if (task.isSuccessful && task.result.exists()) task.result.toObject(Team::class.java) else null
                        if (team != null) {
                            listener?.onTeamClicked(team)
                        } else {
                            Toast.makeText(activity, "Please try again later or contact support help@support.example", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        })
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OBFragmentTeamListener {
        fun onTeamClicked(team: Team)
    }

    companion object {

        fun newInstance(): OBFragmentTeam {
            return OBFragmentTeam()
        }
    }
}
