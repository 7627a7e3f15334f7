/*
 * Builds a home screen with three horizontal or vertical lists: NFL teams in sectionOne, the
 * signed-in user's teams in sectionThree and NCAAFB teams in sectionFour. For each league,
 * onViewCreated writes a new auto-ID document to the "search" collection and binds a
 * Firestore-backed adapter to that document's "res" subcollection, ordered by "official". The
 * user's teams come from a one-time read of profiles/{uid}/teams. All navigation goes through
 * HomeListener, which the host must implement, and teamsUpdated re-runs the user-team load.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.android.synthetic.main.fragment_home.*

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.LeagueTeamResult
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.search.SearchTeamsByLeague
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.viewmodel.HomeTeamItem

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class HomeFragment : Fragment(), HomeTeamItem.HomeTeamItemListener {

    /**
     * Set in onAttach and cleared in onDetach. Every call site uses ?., so clicks after detach are
     * ignored.
     */
    internal var listener: HomeListener? = null

    companion object {
        @JvmStatic
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    /**
     * Both stay null until onViewCreated assigns them.
     */
    private var firestore: FirebaseFirestore? = null
    private var auth: FirebaseAuth? = null


    /**
     * The host context must implement this contract, or onAttach throws.
     */
    interface HomeListener {
        val userProfile: Profile?

        fun showLeague(league: String)

        fun onProfileClick()

        fun onEventTagClicked(linkPath: Uri)

        fun onEditTeamsClicked()

        fun onHomeTeamClicked(selectedTeam: Team)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is HomeListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement HomeListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firestore = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        // document() with no path makes a new auto-ID reference, so every onViewCreated writes a
        // fresh search document for the league.
        val nflReference = firestore?.collection("search")?.document()
        nflReference?.set(SearchTeamsByLeague("NFL"))

        sectionOne?.findViewById<TextView>(R.id.sectionSeeAll)?.setOnClickListener(NflClickListener(this))

        // Reusing the id just generated ties this query to the search document written above.
        val nflTeamsCollection =
                firestore?.collection("search")
                    ?.document(nflReference?.id!!)
                    ?.collection("res")
                    ?.orderBy("official")
        val nflTeamsOpts = FirestoreRecyclerOptions.Builder<LeagueTeamResult>()
                .setQuery(nflTeamsCollection!!, LeagueTeamResult::class.java)
                .build()

        val nflAdapter = SectionOneAdapter(this, nflTeamsOpts, nflTeamsOpts)

        sectionOne?.findViewById<RecyclerView>(R.id.content)?.visibility = View.VISIBLE
        sectionOne?.findViewById<RecyclerView>(R.id.content)?.adapter = nflAdapter
        sectionOne?.findViewById<RecyclerView>(R.id.content)?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL, false
        )
        // The observer is registered only after the adapter is set on the view, so it is attached
        // to this adapter.
        sectionOne?.findViewById<RecyclerView>(R.id.content)?.adapter?.registerAdapterDataObserver(SectionOneDataObserver(this))

        // Starts the adapter listening once its view, layout manager and observer are in place.
        nflAdapter.startListening()

        loadUserTeams()

        // Same sequence as the NFL section, for NCAAFB in sectionFour.
        val ncaafbReference = firestore?.collection("search")?.document()
        ncaafbReference?.set(SearchTeamsByLeague("NCAAFB"))

        sectionFour?.findViewById<TextView>(R.id.sectionSeeAll)?.setOnClickListener(NcaafbClickListener(this))

        val ncaafbTeamsCollection =
                firestore?.collection("search")
                    ?.document(ncaafbReference?.id!!)
                    ?.collection("res")
                    ?.orderBy("official")
        val ncaafbTeamsOpts = FirestoreRecyclerOptions.Builder<LeagueTeamResult>()
                .setQuery(ncaafbTeamsCollection!!, LeagueTeamResult::class.java)
                .build()

        val ncaafbAdapter = SectionFourAdapter(this, ncaafbTeamsOpts, ncaafbTeamsOpts)

        sectionFour?.findViewById<RecyclerView>(R.id.content)?.visibility = View.VISIBLE
        sectionFour?.findViewById<RecyclerView>(R.id.content)?.adapter = ncaafbAdapter
        sectionFour?.findViewById<RecyclerView>(R.id.content)?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL, false
        )
        sectionFour?.findViewById<RecyclerView>(R.id.content)?.adapter?.registerAdapterDataObserver(SectionFourDataObserver(this))

        ncaafbAdapter.startListening()
    }

    /**
     * Does nothing unless a user is signed in. The teams list is read once, not watched. If the
     * read fails or returns nothing, sectionThree keeps whatever adapter and teams it had before.
     * The see-all click handler is set on every call, whatever the result.
     */
    private fun loadUserTeams() {
        auth?.uid?.let {
            // Computed once per load and applied below as a 16dp left margin on every row.
            val margin = UIUtils.dpToPx(context, 16)
            firestore?.collection("profiles")
                ?.document(it)
                ?.collection("teams")
                ?.get()?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        if (!task.result.isEmpty) {
                            // The adapter reads this field when it binds a row, so it always shows
                            // the latest list stored here.
                            teams = task.result.toObjects(Team::class.java)

                            sectionThree?.findViewById<RecyclerView>(R.id.content)?.adapter =
                                object : RecyclerView.Adapter<HomeTeamItem>() {
                                    override fun getItemCount(): Int {
                                        // Reports no rows while teams is null.
                                        return teams?.size ?: 0
                                    }

                                    override fun onBindViewHolder(holder: HomeTeamItem, position: Int) {
                                        // Passing the fragment as the item listener routes row
                                        // taps to onHomeTeamClicked.
                                        holder.bind(teams!![position], this@HomeFragment)
                                    }

                                    override fun onCreateViewHolder(
                                        parent: ViewGroup,
                                        viewType: Int
                                    ): HomeTeamItem {
                                        val inflater: LayoutInflater =
                                            parent.context?.getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE
                                            ) as LayoutInflater
                                        val view: View =
                                            inflater.inflate(
                                                R.layout.item_home_team,
                                                parent,
                                                false
                                            )

                                        // Inflating with the parent and attachToRoot false gives
                                        // the view RecyclerView.LayoutParams, which the cast below
                                        // relies on.
                                        val holder = HomeTeamItem(view)

                                        (holder.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin =
                                            margin

                                        return holder
                                    }
                                }
                            sectionThree?.findViewById<RecyclerView>(R.id.content)?.layoutManager =
                                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                        }
                    }
                }
            sectionThree?.findViewById<TextView>(R.id.sectionSeeAll)?.setOnClickListener {
                listener?.onEditTeamsClicked()
            }
        }
    }

    /**
     * Forwards a tapped team to the host. Nothing happens if the fragment is detached.
     */
    override fun onHomeTeamClicked(team: Team) {
        listener?.onHomeTeamClicked(team)
    }

    /**
     * Null until the first read that succeeds and is not empty.
     */
    private var teams: List<Team>? = null

    /**
     * Runs a new read and, if it succeeds, replaces sectionThree's adapter with a new one.
     */
    fun teamsUpdated() {
        loadUserTeams()
    }

    /**
     * Reads the listener at click time through the fragment it holds, so it follows attach and
     * detach.
     */
    class NcaafbClickListener(val fragment: HomeFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            fragment.listener?.showLeague("NCAAFB")
        }

    }

    class NflClickListener(val fragment: HomeFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            fragment.listener?.showLeague("NFL")
        }
    }

}
