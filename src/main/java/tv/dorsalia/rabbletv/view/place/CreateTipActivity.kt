/*
 * Lets a signed-in user write a tip about a place, optionally attach one photo, and post it.
 * onCreate takes the place from saved state or the launch intent and creates an unwritten
 * Firestore "takes" document reference whose generated id links the photo's storage path, the
 * TipMedia and the posted tip. The add-photo button runs a permission check and rationale dialog,
 * then a gallery-or-camera chooser; onActivityResult turns the result into an upright Bitmap, and
 * uploadBitmap stores it in Firebase Storage and sets newTipMedia once the download URL arrives.
 * The post button checks there is text or an uploaded photo, loads the user's profile and teams,
 * calls FB.DATA.createTip, and on success finishes with RESULT_OK plus place and hasPhoto extras.
 */
package tv.dorsalia.rabbletv.view.place

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Toast

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_create_tip.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.DorsaliaApp
import tv.dorsalia.rabbletv.data.FBStore
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.Profile
import tv.dorsalia.rabbletv.model.firebase.Take
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.model.firebase.TipMedia
import tv.dorsalia.rabbletv.utils.ImgUtils

class CreateTipActivity : AppCompatActivity() {

    /**
     * Both request codes are matched in the callbacks below, so results from other requests are
     * told apart from the permission dialog and the image picker.
     */
    private val permissionRequestCode = 2121
    private val pickImageRequestCode = 4545

    /**
     * AUTH, FBStorage and DB are assigned in onCreate rather than injected, so they must not be
     * touched before onCreate runs; only FB comes from Dagger.
     */
    lateinit var AUTH: FirebaseAuth
    lateinit var FBStorage: FirebaseStorage
    @Inject
    lateinit var FB: FBStore
    lateinit var DB: FirebaseFirestore
    /**
     * Restored from the saved bundle or the launch intent; posting dereferences it with place!!,
     * so a launch without ARG_PLACE fails at post time.
     */
    var place: Place? = null
    var newTake: Take? = null
    /**
     * Created in onCreate without any write; its id names the photo's storage folder, the TipMedia
     * and the tip passed to createTip, so all three share one id.
     */
    var newTakeRef: DocumentReference? = null
    /**
     * Set only after an upload and its download-URL lookup both succeed; a non-empty url lets a
     * tip post with empty text and makes the hasPhoto extra true.
     */
    var newTipMedia: TipMedia? = null

    companion object {

        private const val ARG_PLACE = "ARG_PLACE"
        private const val ARG_USER_LAT = "ARG_USER_LAT"
        private const val ARG_USER_LON = "ARG_USER_LON"
        const val TIP_CREATED_RC = 8378

        /**
         * The place is read back in onCreate with getParcelableExtra, so it must round-trip as a
         * Parcelable.
         */
        fun newIntent(context: Context, place: Place, userLat: Double?, userLon: Double?): Intent {

            val i = Intent(context, CreateTipActivity::class.java)
            i.putExtra(ARG_PLACE, place)
            i.putExtra(ARG_USER_LAT, userLat)
            i.putExtra(ARG_USER_LON, userLon)
            return i
        }
    }

    /**
     * The dialog is skipped only when all three permissions are already granted; otherwise it is
     * shown on every tap, and only "Allow" issues the system request, whose answer arrives in
     * onRequestPermissionsResult.
     */
    fun checkCameraSDPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            Timber.d("Already have camera/sd perm")
            startImageSelection()
        } else {

            // Explain why the permissions are needed before asking for them.
            val dialog =
                    AlertDialog.Builder(this, R.style.DorsaliaLightTheme_PermissionRationaleDialog)
                            .setMessage(R.string.permission_rationale_camera_request)
                            .setPositiveButton("Allow") { _, _ ->
                                run {
                                    Timber.d("Camera/SD perm: yes")
                                    ActivityCompat.requestPermissions(
                                            this@CreateTipActivity,
                                            arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                            permissionRequestCode)

                                }
                            }
                            .setNegativeButton("No") { _, _ ->
                                run {
                                    Timber.d("Camera/SD perm: no")
                                    Toast.makeText(
                                            this, "Allow access to upload images",
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                            .create()

            dialog.show()
        }
    }

    /**
     * A grant proceeds to the picker when the first two entries are granted, or when a single
     * entry is granted; for example [GRANTED, GRANTED, DENIED] still starts selection, while a
     * denial or an empty (cancelled) array does nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionRequestCode -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED) || grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Camera SD permission granted")
                    startImageSelection()
                }
                return
            }
        }
        // Reached only for request codes other than permissionRequestCode, since that branch
        // returns.
        Timber.w("Unknown rc.")
        // Ignore all other requests.
    }

    /**
     * The add-photo button stays disabled until onActivityResult re-enables it, so a second
     * chooser cannot be opened on top of the first.
     */
    fun startImageSelection() {

        tipAddPhoto.isEnabled = false
        Timber.d("startImageSelection")
        val pickPhoto = Intent()
        pickPhoto.type = "image/*"
        pickPhoto.action = Intent.ACTION_GET_CONTENT

        // No output URI is given to the capture intent, so the camera app returns a small Bitmap
        // in the "data" extra instead of a file; onActivityResult checks for that extra first.
        val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val chooser = Intent.createChooser(pickPhoto, "Take or select a photo")
        // EXTRA_INITIAL_INTENTS adds the camera as an extra option next to the GET_CONTENT image
        // pickers in one chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhoto))

        startActivityForResult(chooser, pickImageRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Timber.d("onActivityResult - requestCode: $requestCode, resultCode: $resultCode, data: $data")

        // Only an OK result carrying data is handled; a cancel or other request code skips
        // straight to re-enabling the button.
        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && data != null) {

            val bm = data.getParcelableExtra<Bitmap>("data")

            // Take photo result.
            if (bm != null) {
                Timber.d("Got a Bitmap - h: ${bm.height}, w: ${bm.width}")

                uploadBitmap(bm)
            } else {

                // Otherwise a selected image.
                Timber.d("Got a URI: %s", data.data)

                data.data?.let {
                    // Make bitmap, rotate as needed.

                    var bitmap = ImgUtils.decodeSampledBitmap(this, it)

                    try {
                        // Resolve the document id to the image's file path to read its EXIF orientation.
                        var cursorImg = contentResolver.query(it, null, null, null, null)
                        cursorImg.moveToFirst()
                        val wholeItem = cursorImg.getString(0)
                        val splitItem = wholeItem.substring(wholeItem.lastIndexOf(":") + 1)
                        cursorImg.close()

                        // Looks up that _id in the external images table to get the DATA column,
                        // the file path ExifInterface needs to read orientation.
                        cursorImg = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id = ? ", arrayOf(splitItem), null)
                        cursorImg.moveToFirst()

                        val imagePath = cursorImg.getString(cursorImg.getColumnIndex(MediaStore.Images.Media.DATA))
                        cursorImg.close()

                        val ei = ExifInterface(imagePath)
                        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL)

                        val matrix = Matrix()
                        // Only the three rotation tags change the matrix; any other value,
                        // including mirrored orientations, leaves it as identity.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                            else -> {
                            } // Do nothing. The original image is fine.
                        }
                        // The filter flag smooths pixels when the bitmap is rotated; the new
                        // bitmap replaces the decoded one.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix,
                                true)
                    } catch (e: Exception) {
                        // Any failure in the lookup or rotation (no row, missing column,
                        // unreadable path) lands here; bitmap keeps the unrotated decoded image,
                        // which is still uploaded below after the toast.
                        Toast.makeText(this, "Error selecting file for upload!", Toast.LENGTH_SHORT).show()
                    }

                    bitmap?.let {
                        val baos = ByteArrayOutputStream()
                        it.compress(Bitmap.CompressFormat.JPEG, 90, baos)

                        uploadBitmap(it)
                    }
                }
            }
        }

        // Add-photo is re-enabled after any picker result, including a cancel.
        tipAddPhoto.isEnabled = true
    }

    /**
     * Does nothing beyond a log line when no user is signed in; otherwise the JPEG goes to
     * user/<uid>/checkin/<take id>/<timestamp>.jpeg, where the timestamp has one-second precision.
     */
    private fun uploadBitmap(bitmap: Bitmap) {

        FirebaseAuth.getInstance().currentUser?.let { user ->

            val storageRef = FBStorage.getReferenceFromUrl(String.format("gs://%s", "app-bucket.example"))
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val date = dateFormat.format(Date())
            val imageRef = storageRef.child("user/${user.uid}/checkin/${newTakeRef?.id}/$date.jpeg")
            val baos = ByteArrayOutputStream()
            // Encoded at quality 100 here, independently of any earlier compression in
            // onActivityResult.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val data = baos.toByteArray()

            val uploadTask = imageRef.putBytes(data)
            uploadTask.addOnFailureListener {
                // Handle unsuccessful uploads
                Timber.w("Upload failed.")
            }.addOnSuccessListener {
                Timber.d("Upload complete")

                // The download URL needs a second async request, so newTipMedia stays unset until
                // it completes; a post made before then is treated as having no photo.
                val downloadUrl = it.metadata?.reference?.downloadUrl

                downloadUrl?.addOnSuccessListener { uri ->
                    uri?.let {
                        Timber.d("Adding AppMedia Photo: %s", it)
                        // newTakeRef is assigned in onCreate before any button can start an
                        // upload, so the !! holds here.
                        newTipMedia = TipMedia(newTakeRef!!.id, it.toString(), TipMedia.MediaType.PHOTO)

                        // autoRotate lets Fresco apply any rotation stored in the uploaded image
                        // when showing the preview.
                        val imageRequest = ImageRequestBuilder
                                .newBuilderWithSource(it)
                                .setRotationOptions(RotationOptions.autoRotate())
                                .build()
                        val controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .build()
                        tipUploadPhoto.controller = controller
                    }
                }
            }
        } ?: run { Timber.w("Not logged in to upload..") }
    }

    override fun onBackPressed() {
        // Back gives the caller the same RESULT_CANCELED as the close button.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle?) {

        // Only place survives recreation; onCreate builds the take reference and other fields
        // again.
        outState?.putParcelable(ARG_PLACE, place)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_tip)
        // Injection must come before anything uses FB, which the post handler reaches through
        // FB.DATA.
        DorsaliaApp.dagger.inject(this)

        if (savedInstanceState != null) {

            // Saved state is preferred, so a recreated activity keeps the place it was showing
            // even if the intent differs.
            place = savedInstanceState.getParcelable(ARG_PLACE)
        } else if (intent != null) {

            place = intent.getParcelableExtra(ARG_PLACE)
        }

        Timber.d("Got place: %s", place?.name)

        tipPrompt.text = "What would you like to say about ${place?.name}?"

        tipAddPhoto.setOnClickListener {
            Timber.d("Would add photo...")
            checkCameraSDPermission()
        }

        DB = FirebaseFirestore.getInstance()
        FBStorage = FirebaseStorage.getInstance()
        AUTH = FirebaseAuth.getInstance()
        newTake = Take()
        // document() with no argument makes a reference with a random id locally; nothing is
        // written until createTip or later code uses it.
        newTakeRef = DB.collection("takes").document()

        tipPost.setOnClickListener {

            if (AUTH.currentUser != null) {
                // Empty text is accepted only when newTipMedia exists with a non-empty url;
                // otherwise the toast is shown and nothing is posted.
                if (tipEnterText.text.isEmpty()) {
                    if (newTipMedia != null) {
                        newTipMedia?.let {
                            if (TextUtils.isEmpty(it.url)) {
                                Toast.makeText(this, "Must have text or a photo!", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                        }
                    } else {
                        Toast.makeText(this, "Must have text or a photo!", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }

                // If failed, keep user on page and enable.
                tipPost.isEnabled = false
                // Both buttons stay disabled until createTip reports back (or the profile read
                // fails), so a tip cannot be submitted twice.
                tipAddPhoto.isEnabled = false

                // The profile must exist; a failed read or missing document shows a retry toast
                // and re-enables both buttons.
                DB.collection("profiles").document(AUTH.currentUser!!.uid).get().addOnCompleteListener {

                    if (it.isSuccessful && it.result.exists()) {
                        val profile = it.result.toObject(Profile::class.java)
                        val teams = ArrayList<Team>()

                        // Team loading never blocks posting: a failed or empty read leaves teams
                        // empty and createTip still runs.
                        DB.collection("profiles")
                                .document(AUTH.currentUser!!.uid)
                                .collection("teams")
                                .get()
                                .addOnCompleteListener {
                                    if (it.isSuccessful && !it.result.isEmpty) {
                                        val teamsResult = it.result.toObjects(Team::class.java)
                                        for (t in teamsResult) {
                                            teams.add(t)
                                        }
                                    }

                                    profile?.let {
                                        // Passes the photo url as null when no photo was uploaded
                                        // and the take id generated in onCreate; the subscriber
                                        // receives a Boolean telling whether the tip was created.
                                        FB.DATA.createTip(it, place!!, teams, tipEnterText.text.toString(), newTipMedia?.url, newTakeRef!!.id)
                                                .subscribe { result ->

                                                    if (result) {

                                                        // clear.
                                                        tipPost.isEnabled = true
                                                        tipAddPhoto.isEnabled = true
                                                        tipUploadPhoto.setImageURI("")
                                                        tipEnterText.text.clear()
                                                        place?.let {
                                                            val fireReady = hashMapOf<String, Any>("id" to it.id!!)
                                                            // SetOptions.merge writes only the id field,
                                                            // creating places/<id> if needed without replacing
                                                            // fields already there.
                                                            DB.collection("places").document(it.id!!).set(fireReady, SetOptions.merge())
                                                        }

                                                        // return result.
                                                        val i = intent
                                                        // The launching intent is reused as the result;
                                                        // hasPhoto is true only when newTipMedia has a
                                                        // non-empty url.
                                                        i.putExtra("place", place)
                                                        newTipMedia?.let {
                                                            i.putExtra("hasPhoto", it.url?.let { it.isNotEmpty() } ?: false)
                                                        } ?: {
                                                            i.putExtra("hasPhoto", false)
                                                        }()
                                                        i.putExtra("result", result)
                                                        setResult(Activity.RESULT_OK, i)
                                                        finish()

                                                    } else {
                                                        // A false result keeps the user on the screen with
                                                        // the text intact and both buttons usable again.
                                                        Toast.makeText(this,
                                                                "Sorry, please try again", Toast.LENGTH_SHORT).show()
                                                        tipPost.isEnabled = true
                                                        tipAddPhoto.isEnabled = true
                                                    }
                                                }
                                    }
                                }
                    } else {
                        Toast.makeText(this, "Sorry, please try again", Toast.LENGTH_SHORT).show()
                        tipPost.isEnabled = true
                        tipAddPhoto.isEnabled = true
                    }
                }
            } else {
                // Reached only when no user is signed in; nothing is read or posted.
                Toast.makeText(this, "Must have text or a photo!", Toast.LENGTH_SHORT).show()
            }
        }

        tipClose.setOnClickListener {
            // Closing returns RESULT_CANCELED, matching the back button.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
    }
}
