package tv.dorsalia.rabbletv.view.main

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

import tv.dorsalia.rabbletv.model.firebase.Profile

class ProfileLoadCompleteListener(private val activity: MainActivity) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(profileDoc: Task<DocumentSnapshot>) {
        if (profileDoc.isSuccessful && profileDoc.result.exists()) {
            val profile = profileDoc.result.toObject(Profile::class.java)
            if (profile != null) {
                // Nothing happens when the profile fragment is absent, the read fails or the
                // document is missing.
                activity.profileFragment?.setProfile(profile)
            }
        }
    }
}
