package tv.dorsalia.rabbletv.view.main

import android.os.Handler

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class PlaceSetCompleteListener(internal val successListener: PlaceLookupSuccessListener) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // A failed write schedules nothing; the failure listener shows the toast.
        if (task.isSuccessful) {
            // Load the newly created place after a short delay
            // Runs after 2000 ms on the current thread's looper.
            Handler().postDelayed(DelayedPlaceLoadRunnable(this), 2000)
        }
    }
}
