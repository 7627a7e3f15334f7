/*
 * Shows an error toast on the fragment's context when the save-teams transaction fails. The
 * exception itself is ignored.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener

class SaveTeamsFailureListener(private val fragment: SearchTeamsDialogFragment): OnFailureListener {
    override fun onFailure(e: java.lang.Exception) {
        Toast.makeText(fragment.context, "Error saving teams", Toast.LENGTH_SHORT).show()
    }
}
