/*
 * Runs inside a Firestore transaction to make the user's stored teams under profiles/<uid>/teams
 * match the selection. It first deletes each team loaded when the dialog opened that the selection
 * adapter no longer contains. It then writes every selected team that was not among those initial
 * teams, logging an analytics event for each write. It reads the fragment's db, auth, analytics
 * and initialTeams, so it must run after onViewCreated has set them.
 */
package tv.dorsalia.rabbletv.view.dialogs

import com.google.firebase.firestore.Transaction

import tv.dorsalia.rabbletv.model.firebase.Team

import timber.log.Timber

class SaveTeamsTransaction(private val fragment: SearchTeamsDialogFragment, private val selectedTeams:List<Team>): Transaction.Function<Any?> {
    override fun apply(tx: Transaction): Any? {


        if (fragment.initialTeams!=null) {
            for (initialTeam in fragment.initialTeams!!) {
                // With a null selectedAdapter nothing is deleted, even if initial teams exist.
                if (fragment.selectedAdapter != null && !fragment.selectedAdapter!!.contains(initialTeam.id)) {

                    Timber.d("Removing: %s", initialTeam.id!!)
                    val teamRef = fragment.db.collection("profiles")
                            .document(fragment.auth.currentUser!!.uid)
                            .collection("teams").document(initialTeam.id!!)
                    tx.delete(teamRef)
                }
            }
        }

        for (team in selectedTeams) {
            // Ids are compared ignoring case. When no initial teams were loaded, every selected
            // team counts as new and is written.
            val exists = if(fragment.initialTeams!=null) fragment.containsTeam(team.id!!, fragment.initialTeams!!) else false
            if (!exists) {
                Timber.d("Adding: %s", team.id!!)
                val teamRef = fragment.db.collection("profiles")
                        .document(fragment.auth.currentUser!!.uid)
                        .collection("teams").document(team.id!!)
                fragment.analytics.logEvent("onboard_team_saved", null)
                tx.set(teamRef, team)
            }
        }

        // The completion listener only checks success, so no result value is needed.
        return null
    }
}
