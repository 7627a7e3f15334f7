/*
 * Shows the chosen teams from a Firestore query as square cells, six to a screen width. The
 * adapter's snapshots are the selection: contains and selectedTeams read them, and each data
 * change is passed on to SelectedTeamsListener, which also gets taps when clickable is true.
 */
package tv.dorsalia.rabbletv.view.team

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.viewmodel.TeamSearchMyTeamItem

class SelectedTeamsAdapter(val listener: SelectedTeamsListener,
                           options: FirestoreRecyclerOptions<Team>,
                           var clickable: Boolean = true
) : FirestoreRecyclerAdapter<Team, TeamSearchMyTeamItem>(options) {

    /**
     * Side length of each cell in pixels, worked out on the first view creation and reused
     * afterwards.
     */
    var cellSize: Int? = null
    val MAX_SIZE = 6

    fun contains(teamId: String?): Boolean {
        // An empty id or no snapshots gives false; otherwise the snapshot ids are scanned in
        // order.
        if (teamId!!.isEmpty() || snapshots == null) {
            return false
        }
        snapshots.forEach {
            if (it.id == teamId) {
                return true
            }
        }
        return false
    }

    /**
     * Builds a new list of the current snapshots on every read, in query order.
     */
    val selectedTeams: List<Team> get() {
        val teams = ArrayList<Team>()
        if (snapshots != null) {
            for (team in snapshots) {
                teams.add(team)
            }
        }
        return teams
    }

    override fun onBindViewHolder(holder: TeamSearchMyTeamItem, position: Int, selectedTeam: Team) {
        Timber.d("binding team: %s %s", selectedTeam.name, selectedTeam.colors?.get(0))
        holder.bind(selectedTeam)

        if (clickable) holder.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onTeamClicked(selectedTeam)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamSearchMyTeamItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val teamView = inflater.inflate(R.layout.item_team_search_selected, parent, false)
        if (cellSize == null) {
            val screenWidth = UIUtils.getRealScreenSize(parent.context).x
            // Example: a real screen width of 1080 pixels gives cells of 1080 / 6 = 180 pixels per
            // side.
            cellSize = screenWidth / MAX_SIZE
        }
        val layoutParams = teamView.layoutParams
        cellSize?.let {
            layoutParams.height = cellSize!!
            layoutParams.width = cellSize!!
        }
        // A non-clickable adapter also marks each new cell as not clickable, and onBindViewHolder
        // then sets no click listener.
        if (!clickable) {
            teamView.isClickable = false
        }
        return TeamSearchMyTeamItem(teamView)
    }

    /**
     * Runs after Firestore delivers a batch of changes; the base adapter's update goes first, then
     * the listener is told.
     */
    override fun onDataChanged() {
        super.onDataChanged()
        listener.onTeamsChanged() // let the listener know teams have changed
    }

    interface SelectedTeamsListener {
        fun onTeamsChanged()
        fun onTeamClicked(team: Team)
    }


}
