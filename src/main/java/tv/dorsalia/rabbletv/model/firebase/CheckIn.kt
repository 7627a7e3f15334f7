/*
 * A Take subtype flagged as a check-in, built from a fan profile, a place, teams and an optional
 * offer; Firestore ignores unknown document fields when mapping onto it.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.ArrayList

@IgnoreExtraProperties
class CheckIn(): Take() {

    constructor(fan: Profile, place: Place, teams: ArrayList<Team>, offer: Offer?) : this()
    {
        this.isCheckIn = true
        this.fan = Fan(fan)
        this.place = place
        this.teams = teams
        // forOfferId stays null when no offer is given.
        this.forOfferId = offer?.id
    }

    override fun toString(): String {
        return "CheckIn(fan:$fan,place:$place,teams:$teams,forOfferId:$forOfferId)"
    }
}
