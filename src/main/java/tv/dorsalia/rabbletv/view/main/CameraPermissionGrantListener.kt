/*
 * Dialog click handler that, whichever button it is bound to, asks the system for camera, read
 * storage and write storage permissions through ActivityCompat.
 */
package tv.dorsalia.rabbletv.view.main

import android.Manifest
import android.content.DialogInterface
import android.support.v4.app.ActivityCompat

import timber.log.Timber

class CameraPermissionGrantListener(private val activity: MainActivity): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Timber.d("Camera/SD perm: yes")
        // The answer arrives in the activity's onRequestPermissionsResult with request code 2120,
        // so that callback must check for the same number.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                2120)
    }
}
