/*
 * Holds a place together with its search data: distance, team match, fan count and top teams.
 * Firestore maps those fields, while fetchedOffer and offer stay local to the app.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class PlaceResult() {

    var place: Place? = null
    var dist: Float? = null
    var teamMatch: Boolean? = null
    var fanCount: Int? = null
    var topTeams: Array<Team>? = null
    /**
     * Excluded properties are skipped when Firestore reads or writes this object.
     */
    @Exclude
    var fetchedOffer: Boolean? = null
    @Exclude
    var offer: Offer? = null

    constructor(place: Place,
                dist: Float,
                teamMatch: Boolean,
                fanCount: Int,
                topTeams: Array<Team>) : this() {
        this.place = place
        this.dist = dist
        this.teamMatch = teamMatch
        this.fanCount = fanCount
        this.topTeams = topTeams
        // Both start as null, so a new result carries no offer state.
        fetchedOffer = null
        offer = null
    }
}
