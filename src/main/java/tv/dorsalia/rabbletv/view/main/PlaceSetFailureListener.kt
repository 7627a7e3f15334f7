/*
 * Shows a short toast when storing a new place document fails. The exception itself is neither
 * logged nor shown.
 */
package tv.dorsalia.rabbletv.view.main

import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener

class PlaceSetFailureListener(private val successListener: PlaceLookupSuccessListener) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Toast.makeText(successListener.activity, "Unable to find place", Toast.LENGTH_SHORT).show()
    }
}
