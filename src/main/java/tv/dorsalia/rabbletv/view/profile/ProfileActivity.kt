package tv.dorsalia.rabbletv.view.profile

import android.Manifest
import android.content.DialogInterface
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.UploadTask
import io.reactivex.functions.Consumer
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Like
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.view.place.Place2Activity

class ProfileActivity {
    internal inner class CameraPermissionYesListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            Timber.d("Camera/SD perm: yes")
            ActivityCompat.requestPermissions(
                this@ProfileActivity,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                2120
            )
        }
    }

    internal inner class CameraPermissionNoListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            Timber.d("Camera/SD perm: no")
            Toast.makeText(this@ProfileActivity, "Allow access to upload images", Toast.LENGTH_SHORT)
                .show()
        }
    }

    internal inner class UploadCompleteListener : OnSuccessListener<UploadTask.TaskSnapshot> {

        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
            Timber.d("Upload complete")

            taskSnapshot.metadata?.reference?.downloadUrl?.addOnSuccessListener { uri ->
                Timber.d("Adding DorsaliaMedia Photo: %s", uri)
                editProfileFragment?.setProfileUploadedUrl(uri.toString())
            }
        }
    }

    internal inner class PlaceLookupSuccessListener constructor(private val placeId: String) :
        OnSuccessListener<DocumentSnapshot> {

        override fun onSuccess(d: DocumentSnapshot?) {
            if (d != null && d.exists()) {
                d.toObject(Place::class.java)?.let {
                    startActivity(Place2Activity.newIntent(this@ProfileActivity, it, null, null, null, null))
                }
            } else {
                val newPlace = Place(placeId)
                db
                    .collection("places")
                    .document(placeId)
                    .set(newPlace)
                    .addOnCompleteListener { setTask ->
                        if (setTask.isSuccessful) {
                            // Read the new place again after a short delay and open it
                            Handler().postDelayed({
                                db
                                    .collection("places")
                                    .document(placeId)
                                    .addSnapshotListener { docSnapshot, exc ->
                                        if (docSnapshot != null && docSnapshot.exists()) {
                                            docSnapshot.toObject(Place::class.java)?.let {
                                                if (it.name != null) {
                                                    startActivity(
                                                        Place2Activity.newIntent(
                                                            this@ProfileActivity,
                                                            it,
                                                            null,
                                                            null,
                                                            null,
                                                            null
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                            }, 2000)
                        }
                    }
                    .addOnFailureListener { failEx ->
                        Toast.makeText(
                            this@ProfileActivity, "Unable to find place",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
            }
        }
    }

    internal inner class ShortLinkShareListener constructor(private val shareFormat: String) :
        OnCompleteListener<ShortDynamicLink> {

        override fun onComplete(task: Task<ShortDynamicLink>) {
            if (task.isSuccessful) {
                val msg = String.format(shareFormat, task.result.shortLink)
                sendShareIntent(msg)
            } else {
                val msg = String.format(shareFormat, "https://share.example")
                sendShareIntent(msg)
            }
        }
    }

    internal inner class ShareFallbackFailureListener constructor(private val shareFormat: String) :
        OnFailureListener {

        override fun onFailure(exception: Exception) {
            val msg = String.format(shareFormat, "https://share.example")
            sendShareIntent(msg)
        }
    }

    internal inner class LikeProfileConsumer constructor(private val place: Place) :
        Consumer<Profile> {

        override fun accept(prof: Profile?) {
            if (prof != null) {
                Timber.d("profile not null for like")
                db
                    .collection("takes")
                    .whereEqualTo("like", true)
                    .whereEqualTo("place.id", place.id)
                    .whereEqualTo("fan.uid", prof.uid!!)
                    .addSnapshotListener { likesSnap, exLikes ->

                        exLikes?.run {  Timber.e("exc: message - %s", this.message) }

                        if (likesSnap == null || likesSnap.isEmpty) {
                            Timber.d("creating like...")

                            FB.DATA.getFanTeams(prof.uid!!)
                            .subscribe { fanTeamNode ->
                                fanTeamNode.addSnapshotListener { teamsSnap, exTeams ->
                                    if (exTeams != null) {
                                        Timber.w("exc: %s", exTeams.message)
                                    }

                                    val t = teamsSnap?.documents?.size

                                    if (teamsSnap != null && t != null && t > 0) {
                                        val teams = teamsSnap.toObjects(Team::class.java)
                                        Timber.d("got teams: %s", teams)

                                        FB.DATA.createLike(Like(prof, place, teams)).subscribe {
                                            if(it!=null && it){
                                                Timber.d("really creating like")
                                                Toast.makeText(
                                                    this@ProfileActivity,
                                                    String.format("Liked %s", place.name),
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                                if (likeFromLogin) {
                                                    likeFromLogin = false
                                                    Handler().postDelayed({
                                                        val currIntent = intent
                                                        finish()
                                                        startActivity(currIntent)
                                                    },500)
                                                }
                                            }
                                            else{
                                                Toast.makeText(
                                                    this@ProfileActivity,
                                                    String.format("Problem liking %s", place.name),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                        logLike(place)
                                    }
                                }
                            }
                        }
                    }
            } else {
                Timber.d("profile null for like")
            }
        }
    }

    internal inner class OffersUnreadListener : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(s: Task<QuerySnapshot>) {
            if (s.isSuccessful) {
                for (o in s.result.toObjects(ProfileOffer::class.java)) {
                    if (false == o.read) {
                        val offNew = findViewById<ImageView>(R.id.offers_new)
                        offNew.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
