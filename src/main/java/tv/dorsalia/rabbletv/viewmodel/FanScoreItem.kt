/*
 * Binds one fan-score category card from a FanScore. The points label shows a count or an italic
 * prompt, and is hidden when the list's total points is below 4. hasVoted checks whether the
 * current user's uid is among the score's voter uids, which picks the checked or unchecked
 * background and thumb image. Four known score types get fixed names and icon sizes. Any other
 * non-empty type gets a name built from its own string.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.FanScore
import tv.dorsalia.rabbletv.utils.UIUtils

class FanScoreItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val scoreButton: FrameLayout? = itemView.findViewById(R.id.fanScoreButton)
    private val icon: ImageView? = itemView.findViewById(R.id.fanScoreIcon)
    private val checkedIndicator: ImageView? = itemView.findViewById(R.id.fanScoreCheckedIndicator)
    private val name: TextView? = itemView.findViewById(R.id.fanScoreName)
    private val points: TextView? = itemView.findViewById(R.id.fanScorePoints)

    fun bind(fanScore: FanScore, userUid: String?, totalPoints: Int) {
        Timber.d("%s - %d points (totalPoints: %d)",
                fanScore.score_type,
                fanScore.points,
                totalPoints)

        // Null or zero points take the else branch; the typeface is set in both branches because
        // recycled holders may still carry the other style.
        if (fanScore.points != null && fanScore.points!! > 0) {
            points?.setTypeface(points.typeface, Typeface.NORMAL)
            points?.text = String.format("%d points", fanScore.points)
        } else {
            points?.text = "Be the first!"
            points?.setTypeface(points.typeface, Typeface.ITALIC)
        }
        // Depends on the whole list's total, not this score: with totalPoints 3 every card hides
        // its count, and at 4 all show it.
        points?.visibility = if (totalPoints < 4) View.GONE else View.VISIBLE

        if (hasVoted(fanScore, userUid)) {
            scoreButton?.background = ContextCompat.getDrawable(itemView.context,
                    R.drawable.fan_score_checked)
            checkedIndicator?.setImageResource(R.drawable.thumb_selected)
        } else {
            scoreButton?.background = ContextCompat.getDrawable(itemView.context,
                    R.drawable.fan_score_unchecked)
            checkedIndicator?.setImageResource(R.drawable.thumb_deselected)
        }

        when (fanScore.score_type) {
            "score_great_tvs" -> {
                name?.text = "Great TV's"
                icon?.setImageResource(R.drawable.ic_fs_tv)
                // adjust the size for differences in the asset
                val params = icon?.layoutParams as? FrameLayout.LayoutParams
                params?.height = UIUtils.dpToPx(itemView.context, 28)
                params?.width = UIUtils.dpToPx(itemView.context, 28)
                icon?.layoutParams = params
            }
            "score_good_food" -> {
                name?.text = "Good Food"
                icon?.setImageResource(R.drawable.ic_fs_burger)
                // adjust the size for differences in the asset
                val params = icon?.layoutParams as? FrameLayout.LayoutParams
                params?.height = UIUtils.dpToPx(itemView.context, 27)
                params?.width = UIUtils.dpToPx(itemView.context, 22)
                icon?.layoutParams = params
            }
            "score_beer_selection" -> {
                name?.text = "Beer Selection"
                icon?.setImageResource(R.drawable.ic_fs_beer)
                // adjust the size for differences in the asset
                val params = icon?.layoutParams as? FrameLayout.LayoutParams
                params?.height = UIUtils.dpToPx(itemView.context, 32)
                params?.width = UIUtils.dpToPx(itemView.context, 23)
                icon?.layoutParams = params
            }
            "score_friendly_staff" -> {
                name?.text = "Friendly Staff"
                icon?.setImageResource(R.drawable.ic_fs_bartender)
                // adjust the size for differences in the asset
                val params = icon?.layoutParams as? FrameLayout.LayoutParams
                params?.height = UIUtils.dpToPx(itemView.context, 26)
                params?.width = UIUtils.dpToPx(itemView.context, 27)
                icon?.layoutParams = params
            }
            else -> {
                // A null or empty unknown type leaves the name, icon and icon size as a previous
                // binding left them.
                if (fanScore.score_type != null && fanScore.score_type!!.isNotEmpty()) {
                    // For example score_live_music becomes live music; every occurrence of score_
                    // is removed, not just a leading one, and the icon stays unchanged.
                    val scoreName = fanScore.score_type!!.replace("score_", "").replace("_", " ")
                    name?.text = scoreName
                }
            }
        }
    }

    fun hasVoted(fanScore: FanScore, userUid: String?): Boolean {
        var result = false
        // A null uids list makes contains return null, so that user counts as not voted.
        if (fanScore.uids?.contains(userUid) != null) {
            result = fanScore.uids?.contains(userUid)!!
        }
        Timber.d("hasVoted(fanScore: %s, userUid: %s): %s", fanScore.uids?.toString(), userUid, result)
        return result
    }
}
