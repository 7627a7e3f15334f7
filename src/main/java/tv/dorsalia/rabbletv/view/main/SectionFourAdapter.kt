/*
 * Binds LeagueTeamResult documents from a Firestore query into team result rows and hands a tapped
 * row's team to the home fragment's listener. FirestoreRecyclerAdapter keeps its items in step
 * with the query given in options. It calls onCreateViewHolder to inflate a row and
 * onBindViewHolder with the document already converted to the model.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.LeagueTeamResult
import tv.dorsalia.rabbletv.viewmodel.LeagueTeamResultView

class SectionFourAdapter(val fragment : HomeFragment,  val firstOptions : FirestoreRecyclerOptions<LeagueTeamResult>, options : FirestoreRecyclerOptions<LeagueTeamResult>)
    : FirestoreRecyclerAdapter<LeagueTeamResult, LeagueTeamResultView>(options)  {
    override fun onBindViewHolder(holder: LeagueTeamResultView, position: Int, model: LeagueTeamResult) {
        holder.bind(model)

        // The listener is replaced on each bind so a recycled row reports the model now shown, not
        // an earlier one.
        holder.itemView.setOnClickListener(SectionFourTeamClickListener(this, model))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeagueTeamResultView {
        val inflater: LayoutInflater = parent.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view : View = inflater.inflate(R.layout.item_team_league_result_view, parent, false)

        return LeagueTeamResultView(view)
    }

    class SectionFourTeamClickListener(val adapter: SectionFourAdapter, val result : LeagueTeamResult) : View.OnClickListener {
        override fun onClick(view: View?) {
            // With no listener on the fragment the tap is ignored; a result whose team is null
            // makes the !! throw.
            adapter?.fragment?.listener?.let {
                listener ->
                listener.onHomeTeamClicked(result.team!!)
            }
        }

    }
}
