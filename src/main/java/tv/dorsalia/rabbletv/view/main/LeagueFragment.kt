/*
 * Shows a full-screen dialog that lists one league's teams in a two-column grid, loaded from the
 * Firestore "teams" collection by the league passed to newInstance. onCreate reads the league from
 * the arguments. onViewCreated sets the title and close button and starts the query. When the
 * query succeeds it stores the teams and calls updateUI, which builds the adapter and, for leagues
 * listed in leagueSections, adds conference tabs that filter it. The host activity must implement
 * OnLeagueListener; that listener is handed to the adapter and cleared on detach.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.app.Dialog

import com.google.firebase.firestore.FirebaseFirestore

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team

class LeagueFragment: DialogFragment() {

    /**
     * Callbacks into the host activity; onAttach throws if the activity does not implement them.
     */
    interface OnLeagueListener {
        fun onCloseLeagueFragmentClicked()
        fun onTeamClicked(uri: Uri)
    }

    /**
     * League code read from ARG_LEAGUE; it is used for the title, the Firestore filter and the
     * leagueSections lookup.
     */
    private var league: String? = null
    private var listener: OnLeagueListener? = null
    private var firestore: FirebaseFirestore? = null
    /**
     * Stays null until the Firestore query succeeds; updateUI returns early while it is null.
     */
    private var teams: List<Team>? = null
    /**
     * Replaced with a new adapter each time updateUI runs.
     */
    internal var teamAdapter: TeamLeagueAdapter? = null

    /**
     * Maps a league code to its conference tab labels, in display order; a league with no entry
     * gets no tabs.
     */
    private val leagueSections = hashMapOf("NCAAFB" to listOf("SEC", "Big 10", "ACC", "Big 12", "Pac-12"))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLeagueListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnLeagueListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            league = it.getString(ARG_LEAGUE)
        }
    }

    /**
     * The dialog content is an empty RelativeLayout with the app background, and the window is set
     * to fill the screen after setContentView; the layout from onCreateView is what the user sees.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rl = RelativeLayout(activity)

        val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        rl.layoutParams = layoutParams

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rl)
        context?.let {
            dialog.window!!.setBackgroundDrawable(ContextCompat.getDrawable(it, R.drawable.appbackground))
        }

        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_league, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The title swaps the code "NCAAFB" for "College " before formatting, so "X" becomes "X Watch
     * Parties".
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        firestore = FirebaseFirestore.getInstance()



        var leagueName = league
        if (league == "NCAAFB") {
            leagueName = "College "
        }

        view?.findViewById<TextView>(R.id.leagueFragmentTitle)?.let {
            it.text = String.format("%s Watch Parties", leagueName)
        }

        view?.findViewById<ImageView>(R.id.closeLeagueFragments)?.let {
            it.setOnClickListener { listener?.onCloseLeagueFragmentClicked() }
        }

        // The query is asynchronous and only the success path is handled: each matching document
        // is mapped to Team, and the list is drawn once it arrives.
        firestore!!.collection("teams")
                .whereEqualTo("league", league)
                .get()
                .addOnSuccessListener { documentSnapshots ->
                    teams = documentSnapshots.toObjects(Team::class.java)
                    updateUI()
                }
    }

    /**
     * Returns early if the fragment has lost its context or no teams have loaded yet.
     */
    private fun updateUI() {
        if (context == null || teams == null) return

        // Conference tabs are only shown for leagues with a non-empty section list
        val conferences = if (league != null && leagueSections[league] != null && !leagueSections[league]!!.isEmpty()) leagueSections[league] else null

        // The adapter gets the full list plus the host listener, so it can report back to the
        // activity.
        teamAdapter = TeamLeagueAdapter(teams!!, listener)

        if (conferences != null) {
            Timber.d("adding conferences....")
            view?.findViewById<TabLayout>(R.id.leagueConferences)?.let {
                it.visibility = View.VISIBLE
            }
            // Adds one tab per conference label, in list order.
            for (s in conferences) {
                val tab = view?.findViewById<TabLayout>(R.id.leagueConferences)?.newTab()?.setText(s)
                view?.findViewById<TabLayout>(R.id.leagueConferences)?.addTab(tab!!)
                Timber.d("added tab: %s", s)
            }

            // Selecting a tab filters the adapter by that tab's label; reselecting or unselecting
            // a tab does nothing.
            view?.findViewById<TabLayout>(R.id.leagueConferences)?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    teamAdapter?.filter(tab?.text?.toString())
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

            })
            // The listener is added only after the tabs exist, so the first tab's default
            // selection never reaches it; this call applies that first filter directly, e.g. "SEC"
            // for NCAAFB.
            teamAdapter?.filter(conferences[0])
        }


        view?.findViewById<RecyclerView>(R.id.leagueTeamsRecycler)?.adapter = teamAdapter
        // Two columns per row.
        view!!.findViewById<RecyclerView>(R.id.leagueTeamsRecycler).layoutManager = GridLayoutManager(context, 2)
    }

    companion object {

        const val ARG_LEAGUE = "ARG_LEAGUE"

        /**
         * Stores the league in the arguments, so onCreate can read it back after the fragment is
         * recreated.
         */
        @JvmStatic
        fun newInstance(league: String): LeagueFragment {
            val fragment = LeagueFragment()
            val args = Bundle()
            args.putString(ARG_LEAGUE, league)
            fragment.arguments = args
            return fragment
        }
    }
}
