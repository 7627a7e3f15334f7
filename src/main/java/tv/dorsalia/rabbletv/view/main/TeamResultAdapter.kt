/*
 * Shows team search results that come straight from a Firestore query through FirebaseUI, which
 * supplies each Team to onBindViewHolder. The adapter itself never filters; it only keeps the
 * search text and hands it to each row.
 */
package tv.dorsalia.rabbletv.view.main

import android.view.LayoutInflater
import android.view.ViewGroup
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.viewmodel.TeamSearchResultItem

class TeamResultAdapter(private val listener: TeamSearchResultItem.TeamSearchResultItemListener, options: FirestoreRecyclerOptions<Team>) : FirestoreRecyclerAdapter<Team, TeamSearchResultItem>(
        options) {
    var txt: String = ""
    override fun onBindViewHolder(holder: TeamSearchResultItem, position: Int, model: Team) {
        holder.bind(model, listener, txt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamSearchResultItem {
        return TeamSearchResultItem(
                LayoutInflater.from(parent.context)
                        .inflate(
                                R.layout.item_team_search_result,
                                parent,
                                false
                        ))
    }

    /**
     * Only the text changes here, so the redraw rebinds the same rows with the new text; which
     * teams appear depends solely on the query in options.
     */
    fun setSearchText(txt: String) {
        this.txt = txt
        notifyDataSetChanged()
    }
}
