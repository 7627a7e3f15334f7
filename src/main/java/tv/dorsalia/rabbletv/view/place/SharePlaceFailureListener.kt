/*
 * Calls errorSharingPlace on the activity for any failure of the task it is attached to.
 */
package tv.dorsalia.rabbletv.view.place

import com.google.android.gms.tasks.OnFailureListener

class SharePlaceFailureListener(private val activity: Place2Activity): OnFailureListener{
    override fun onFailure(exception: Exception) {
        activity.errorSharingPlace()
    }
}
