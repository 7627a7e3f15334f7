/*
 * Turns a built short dynamic link into a place share message and asks the activity to send it; a
 * failed task calls errorSharingPlace instead.
 */
package tv.dorsalia.rabbletv.view.place

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink

class SharePlaceLinkListener(private val activity: Place2Activity,
    private val format: String
): OnCompleteListener<ShortDynamicLink> {
    override fun onComplete(task: Task<ShortDynamicLink>) {
        if(task.isSuccessful) {
            // The short link is the single argument to format, filling its one placeholder.
            val message = String.format(format,task.result.shortLink)
            activity.sendSharePlaceIntent(message)
        } else {
            activity.errorSharingPlace()
        }
    }
}
