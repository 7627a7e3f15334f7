package tv.dorsalia.rabbletv.view.onboarding

import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.main.StaticTeamAdapter

/**
 * Final step of a search, which replaces the result list and turns loading off.
 */
internal class SearchResultsListener(val snapshotListener: SearchSnapshotListener) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        val team = snapshotListener.completeListener.team
        Timber.d("fetched res")

        val teams = snapshot.toObjects(Team::class.java)
        Timber.d("fetched %d teams", teams.size)

        // unregister this request's listener
        snapshotListener.completeListener.registration.remove()

        // display the teams at the bottom of the fragment
        // first check if adapter exists
        if (team.adapter == null) {
            // The adapter starts with the field's current text, which may be longer than the text
            // first searched.
            team.adapter = StaticTeamAdapter(team, teams, team.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.text.toString())
            team.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.setAdapter(team.adapter)
        } else {
            team.adapter = StaticTeamAdapter(team, teams, team.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.text.toString())
            // Passing true removes and recycles the old adapter's views.
            team.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.swapAdapter(team.adapter, true)
        }

        if (team.adapter != null) {
            team.adapter!!.setSearchText(team.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.text.toString())
        }

        team.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.visibility = View.VISIBLE
        team.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.layoutManager = LinearLayoutManager(team.context)

        // Turns the field back on once results are shown.
        team.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.isEnabled = true

        // we're done with the initial search request, start monitoring the adapter
        team.adapter?.registerAdapterDataObserver(team.recyclerListener)
        // Lets the next initSearch unregister this observer before it swaps adapters.
        team.recyclerListenerAttached = true
        team.fetchingInitial = false

        team.hideLoading()
    }
}
