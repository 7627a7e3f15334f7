/*
 * A Take flagged as a like, tied to a fan, a place and teams.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class Like() : Take() {

    constructor( fan: Profile, place: Place, teams: List<Team>): this() {
        // The secondary constructor sets isLike and wraps the given Profile in a Fan before
        // storing it.
        isLike = true
        this.fan = Fan(fan)
        this.place = place
        this.teams = teams
    }

    override fun toString(): String {
        return "Like(fan:$fan,place:$place,teams:$teams)"
    }
}
