/*
 * A RecyclerView view holder for one place row. Its child views are looked up once at
 * construction. bind sets the row's name, background image and like icons, and addFanCount,
 * doesLikePlace, addTeam and hideTeam change single parts of the row afterwards. Every view
 * reference is nullable and used through safe calls, so a layout that lacks an id just skips that
 * update. Call bind first, because it resets the like icons and writes the position into the
 * fan-count text that addFanCount later replaces.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.controls.TeamIcon

class MyLocationItem(itemView: View): RecyclerView.ViewHolder(itemView) {



    /**
     * Found once in the constructor so that binding a recycled row does not search the view
     * hierarchy again. A field is null when the layout has no view with that id.
     */
    val myPlaceItemBackground : SimpleDraweeView? = itemView.findViewById<SimpleDraweeView>(R.id.myPlaceItemBackground)
    val myPlaceLikeIcon: ImageView? = itemView.findViewById<ImageView>(R.id.myPlaceLikeIcon)
    val myPlaceLikedIcon: ImageView? = itemView.findViewById<ImageView>(R.id.myPlaceLikedIcon)
    val myPlaceItemDistance : TextView? = itemView.findViewById<TextView>(R.id.myPlaceItemDistance)
    val myPlaceItemBullet : TextView? = itemView.findViewById<TextView>(R.id.myPlaceItemBullet)
    private val myPlaceItemName : TextView? = itemView.findViewById<TextView>(R.id.myPlaceItemName)
    private val myPlaceItemFanCount: TextView? = itemView.findViewById<TextView>(R.id.myPlaceItemFanCount)
    /**
     * Six team slots, addressed by indexes 0 to 5 in addTeam and hideTeam.
     */
    private val myPlaceTeamIcon0 : TeamIcon? = itemView.findViewById<TeamIcon>(R.id.myPlaceTeamIcon0)
    private val myPlaceTeamIcon1 : TeamIcon? = itemView.findViewById<TeamIcon>(R.id.myPlaceTeamIcon1)
    private val myPlaceTeamIcon2 : TeamIcon? = itemView.findViewById<TeamIcon>(R.id.myPlaceTeamIcon2)
    private val myPlaceTeamIcon3 : TeamIcon? = itemView.findViewById<TeamIcon>(R.id.myPlaceTeamIcon3)
    private val myPlaceTeamIcon4 : TeamIcon? = itemView.findViewById<TeamIcon>(R.id.myPlaceTeamIcon4)
    private val myPlaceTeamIcon5 : TeamIcon? = itemView.findViewById<TeamIcon>(R.id.myPlaceTeamIcon5)

    fun bind(place: Place, position:Int)
    {

        // Shows the row position as a bare number until addFanCount overwrites it; for example,
        // position 3 shows "3".
        myPlaceItemFanCount?.text = String.format("%d", position)
        myPlaceItemName?.text = place.name

        Timber.d("setting place image: %s", place.getImage())
        // A null or empty image falls back to the bundled default drawable. That way every bind
        // sets the background, and a recycled row never keeps the previous place's picture.
        if (place.getImage() == null || TextUtils.isEmpty(place.getImage()))
        {
            myPlaceItemBackground?.setActualImageResource(R.drawable.default_place_background)
        }
        else
        {
            myPlaceItemBackground?.setImageURI(place.getImage())
        }

        // Resets the row to the not-liked state, so doesLikePlace has to be called after bind to
        // show a like.
        myPlaceLikeIcon?.visibility = View.VISIBLE
        myPlaceLikedIcon?.visibility = View.GONE

    }


    fun addFanCount(fans:Int)
    {
        // For example, fans = 12 displays "12 Fans".
        myPlaceItemFanCount?.text = String.format("%d Fans", fans)
    }

    fun doesLikePlace(show : Boolean)
    {
        // The two icons are swapped so that exactly one of them is visible at a time.
        if (show)
        {
            myPlaceLikeIcon?.visibility = View.GONE
            myPlaceLikedIcon?.visibility = View.VISIBLE
        }
        else
        {
            myPlaceLikeIcon?.visibility = View.VISIBLE
            myPlaceLikedIcon?.visibility = View.GONE
        }
    }

    /**
     * A null team hides the slot, and a non-null team makes the slot visible and sets its icon. An
     * index outside 0 to 5 matches no branch and changes nothing.
     */
    fun addTeam(team: Team?, ind: Int)
    {
        if(team== null)
        {
            hideTeam(ind)
        }
        else
        {
            when(ind)
            {
                0->{
                    myPlaceTeamIcon0?.visibility = View.VISIBLE
                    myPlaceTeamIcon0?.setIconForTeam(team)
                }
                1->{
                    myPlaceTeamIcon1?.visibility = View.VISIBLE
                    myPlaceTeamIcon1?.setIconForTeam(team)
                }
                2->{
                    myPlaceTeamIcon2?.visibility = View.VISIBLE
                    myPlaceTeamIcon2?.setIconForTeam(team)
                }
                3->{
                    myPlaceTeamIcon3?.visibility = View.VISIBLE
                    myPlaceTeamIcon3?.setIconForTeam(team)
                }
                4->{
                    myPlaceTeamIcon4?.visibility = View.VISIBLE
                    myPlaceTeamIcon4?.setIconForTeam(team)
                }
                5->{
                    myPlaceTeamIcon5?.visibility = View.VISIBLE
                    myPlaceTeamIcon5?.setIconForTeam(team)
                }
            }
        }
    }

    /**
     * GONE lets the hidden slot give up its space in the layout. An index outside 0 to 5 is
     * ignored.
     */
    fun hideTeam(ind: Int)
    {
        when(ind)
        {
            0->{
                myPlaceTeamIcon0?.visibility = View.GONE
            }
            1->{
                myPlaceTeamIcon1?.visibility = View.GONE
            }
            2->{
                myPlaceTeamIcon2?.visibility = View.GONE
            }
            3->{
                myPlaceTeamIcon3?.visibility = View.GONE
            }
            4->{
                myPlaceTeamIcon4?.visibility = View.GONE
            }
            5->{
                myPlaceTeamIcon5?.visibility = View.GONE
            }
        }
    }
}
