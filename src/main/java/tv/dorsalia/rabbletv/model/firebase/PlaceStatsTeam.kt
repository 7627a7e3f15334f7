/*
 * Per-team statistics for a place, filled in by Firestore. The setters are private, so other code
 * can only read the values, and every value is null until it is set.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class PlaceStatsTeam {
    var activity: Int? = null
        private set
    var checkIns: Int? = null
        private set
    var likes: Int? = null
        private set
    var sort: Int? = null
        private set
    var team: Team? = null
        private set
    var tips: Int? = null
        private set
}
