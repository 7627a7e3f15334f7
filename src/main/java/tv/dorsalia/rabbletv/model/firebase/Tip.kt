/*
 * Builds a take already marked as a tip, with a Fan derived from a Profile.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.text.TextUtils
import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.ArrayList

@IgnoreExtraProperties
class Tip : Take {
    constructor() : super()

    /**
     * Unlike Take's own tip constructor, this path leaves isLike false. hasPhoto is true only for
     * a non-empty photoUrl.
     */
    constructor(fan: Profile, place: Place, teams: ArrayList<Team>, commentText: String?, photoUrl: String?) : this() {
        this.isTip = true
        this.fan = Fan(fan)
        this.place = place
        this.teams = teams
        this.comment = commentText
        this.hasPhoto = !TextUtils.isEmpty(photoUrl)
    }

    override fun toString(): String {
        return "Tip(fan:$fan,place:$place,teams:$teams,comment:$comment,hasPhoto:${hasPhoto})"
    }
}
