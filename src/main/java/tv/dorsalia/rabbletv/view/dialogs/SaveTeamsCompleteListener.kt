/*
 * Handles the end of the save-teams transaction. On success it closes the dialog through the
 * fragment's listener, passing the first team in the selection adapter's teams list as the
 * default, then subscribes to one messaging topic per team id. On failure it shows a toast.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class SaveTeamsCompleteListener(private val fragment: SearchTeamsDialogFragment): OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {

        if(task.isSuccessful) {
            fragment.listener.onCloseSearchTeams(fragment.selectedAdapter!!.teams!![0])

            val teams = fragment.selectedAdapter?.teams

            if (teams != null) {
                for (team in teams ) {

                    //Subscribes to team topic
                    if(team.id!=null)
                        // Topic names drop every '&' from the id, the same form tryRemoveTeam uses
                        // when it unsubscribes.
                        FirebaseMessaging.getInstance().subscribeToTopic(team.id!!.replace("&", ""))
                }
            }

        } else {
            Toast.makeText(fragment.context, "There was an error adding your team", Toast.LENGTH_SHORT).show()
        }
    }
}
