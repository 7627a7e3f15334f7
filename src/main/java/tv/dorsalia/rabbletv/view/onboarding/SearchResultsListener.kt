/*
 * Handles the name-ordered teams read from a search request's "res" subcollection once
 * SearchSnapshotListener sees the request handled. It removes that request's snapshot registration
 * and gives the fragment a fresh StaticTeamAdapter filtered by the current edit text. It then
 * shows the list and attaches the fragment's data observer, whose flag initSearch checks to detach
 * it before the next request.
 */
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

internal class SearchResultsListener(val snapshotListener: SearchSnapshotListener) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        val fragment = snapshotListener.completeListener.fragment
        Timber.d("fetched res")

        // An empty result gives an empty list, so an adapter is still built and the list still
        // shown.
        val teams = snapshot.toObjects(Team::class.java)
        Timber.d("fetched %d teams", teams.size)

        // unregister this request's listener
        snapshotListener.completeListener.registration.remove()

        // display the teams at the bottom of the fragment
        // first check if adapter exists
        if (fragment.adapter == null) {
            // The first result set uses setAdapter; the adapter gets the edit text as it reads
            // now, which may be longer than the request's base.
            fragment.adapter = StaticTeamAdapter(fragment, teams, fragment.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.text.toString())
            fragment.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.setAdapter(fragment.adapter)
        } else {
            fragment.adapter = StaticTeamAdapter(fragment, teams, fragment.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.text.toString())
            // Later result sets replace the old adapter, and true makes RecyclerView recycle the
            // old adapter's views.
            fragment.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.swapAdapter(fragment.adapter, true)
        }

        if (fragment.adapter != null) {
            fragment.adapter!!.setSearchText(fragment.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.text.toString())
        }

        fragment.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.visibility = View.VISIBLE
        fragment.view?.findViewById<RecyclerView>(R.id.obTeamResults)?.layoutManager = LinearLayoutManager(fragment.context)

        fragment.view?.findViewById<AppCompatEditText>(R.id.obTeamEditText)?.isEnabled = true

        // we're done with the initial search request, start monitoring the adapter
        fragment.adapter?.registerAdapterDataObserver(fragment.recyclerListener)
        fragment.recyclerListenerAttached = true
        fragment.fetchingInitial = false

        // hideLoading both disables and hides the progress bar that initSearch showed.
        fragment.hideLoading()
    }
}
