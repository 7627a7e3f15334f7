package tv.dorsalia.rabbletv.view.main

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import tv.dorsalia.rabbletv.viewmodel.MyLocationItem

class FanCountListener(val item: MyLocationItem) : OnCompleteListener<QuerySnapshot> {

    override fun onComplete(qr: Task<QuerySnapshot>) {
        // The count is the number of placeFans documents for the place. When there are none, or
        // the read fails, addFanCount is not called.
        if (qr.isSuccessful && !qr.result.isEmpty) {
            item.addFanCount(qr.result.documents.size)
        }
    }
}
