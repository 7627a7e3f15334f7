/*
 * Fills up to six team slots on a location card from a team stats query. All six slots are hidden
 * first, then each returned team is shown at its index.
 */
package tv.dorsalia.rabbletv.view.main

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import tv.dorsalia.rabbletv.model.firebase.PlaceStatsTeam
import tv.dorsalia.rabbletv.viewmodel.MyLocationItem

class TeamStatsListener(val item: MyLocationItem) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(qr: QuerySnapshot) {
        listOf(0, 1, 2, 3, 4, 5).forEach { item.hideTeam(it) }

        if (qr.documents.size > 0) {
            qr.documents.forEachIndexed { index, it ->
                val team = it.toObject(PlaceStatsTeam::class.java)
                // A document that does not map to PlaceStatsTeam is skipped, and its slot stays
                // hidden.
                if (team != null) {
                    item.addTeam(team.team, index)
                }
            }
        }
    }
}
