/*
 * Dialog click handler that declines the camera and storage request: it logs the answer and shows
 * a short toast, and requests no permission.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.DialogInterface
import android.widget.Toast

import timber.log.Timber

class CameraPermissionDenyListener(private val activity: MainActivity): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Timber.d("Camera/SD perm: no")
        Toast.makeText(activity, "Allow access to upload images", Toast.LENGTH_SHORT).show()
    }
}
