/*
 * Last step of the photo upload chain: passes the download URI as a string to the edit-profile
 * fragment, and does nothing if that fragment is null.
 */
package tv.dorsalia.rabbletv.view.main

import android.net.Uri

import com.google.android.gms.tasks.OnSuccessListener

import timber.log.Timber

class PhotoUrlSuccessListener(private val uploadListener: PhotoUploadSuccessListener) : OnSuccessListener<Any> {
    override fun onSuccess(o: Any?) {
        val downloadUri = o as Uri
        Timber.d("Adding DorsaliaMedia Photo: %s", downloadUri)
        uploadListener.activity.editProfileFragment?.setProfileUploadedUrl(downloadUri.toString())
    }
}
