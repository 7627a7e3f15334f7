/*
 * Shows a place's fan scores as rows and lets the current user vote on them through
 * FanScoreListener. Construction pads the given list so each of four score types has a row. A tap
 * reports an up or down vote depending on whether the user already voted on that row. upVoted and
 * downVoted adjust totalPoints, swap in the updated score and refresh the affected rows.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.FanScore
import tv.dorsalia.rabbletv.viewmodel.FanScoreItem

class FanScoreAdapter(private val fanScores: MutableList<FanScore>, var userUid: String?,  var totalPoints: Int, val listener: FanScoreListener?):RecyclerView.Adapter<FanScoreItem>() {

    interface FanScoreListener {
        fun onUpVoteClicked(fanScore: FanScore, uid: String)
        fun onDownVoteClicked(fanScore: FanScore, uid: String)
        fun onTotalPointsChanged(totalPoints: Int)
    }

    companion object {
        // Adds a zero-point score of the given type if the list has none yet
        private fun ensureScoreType(list: MutableList<FanScore>, type: String) {
            var found = false
            list.forEach {
                // Matching ignores case, so an existing "Score_Good_Food" counts as present.
                if (it.score_type.equals(type, true)) {
                    found = true
                }
            }
            if (!found) {
                val fs = FanScore()
                fs.score_type = type
                fs.points = 0
                Timber.d("adding %s..", fs.score_type)
                list.add(fs)
            }
        }
    }
    /**
     * Mutates the caller's list: missing types are appended in this order after any existing
     * entries, each with 0 points.
     */
    init {
        ensureScoreType(fanScores , "score_friendly_staff")
        ensureScoreType(fanScores , "score_beer_selection")
        ensureScoreType(fanScores , "score_good_food")
        ensureScoreType(fanScores , "score_great_tvs")
    }
    /**
     * Reports the new total first, then replaces every entry whose score_type matches the given
     * one ignoring case. all chooses a full refresh over a single-row one.
     */
    private fun updateScore(fanScore: FanScore, all :Boolean ){
        Timber.d("updateScore")
        listener?.onTotalPointsChanged(totalPoints)
        fanScores.forEachIndexed{i,f ->
            if(f.score_type!=null && f.score_type.equals(fanScore.score_type, true)){
                Timber.d("updating fanscore at position: %d", i)
                fanScores[i] = fanScore
                if(all)
                    notifyDataSetChanged()
                else
                    notifyItemChanged(i)

            }
        }
    }
    fun  downVoted(fanScore: FanScore){
        Timber.d("downVoted")
        if(totalPoints>0){
            totalPoints--
        }
        // Each row is bound with totalPoints, so a full redraw happens only when the total lands
        // on 3. For example, 4 down to 3 refreshes all rows, while 5 down to 4 refreshes only the
        // voted row. A total of 0 stays 0 and still updates that row.
        updateScore(fanScore, totalPoints==3)
    }
    fun  upVoted(fanScore: FanScore){
        Timber.d("upVoted")
        // Going from 3 to 4 redraws every row, and any other step redraws just the matching row.
        totalPoints++
        updateScore(fanScore,totalPoints==4)
    }

    /**
     * Click handlers read userUid at tap time, but whether a row votes up or down is fixed when it
     * is bound and only changes when the row is rebound.
     */
    fun setUserID(uid: String?) {
        userUid = uid
    }

    override fun getItemCount(): Int {
        return fanScores.size
    }

    override fun onBindViewHolder(holder: FanScoreItem, position: Int) {
        val score = fanScores[position]
        holder.bind(score, userUid, totalPoints)
        val view = holder.itemView

        // Rows the user already voted on send a down vote when tapped, and the others send an up
        // vote. While userUid is null, taps are ignored.
        if (holder.hasVoted(score, userUid)) {
            Timber.d("binding downvote: %s", score.score_type)
            view.setOnClickListener { view ->
                Timber.d("downvote clicked: %s", score.score_type)
                userUid?.let { listener?.onDownVoteClicked(score, it) }
            }
        } else {
            Timber.d("binding upvote: %s", score.score_type)
            view.setOnClickListener { v ->
                Timber.d("upvote clicked: %s", score.score_type)
                userUid?.let { listener?.onUpVoteClicked(score, it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FanScoreItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.item_fan_score, parent, false)
        return FanScoreItem(itemView)
    }
}
