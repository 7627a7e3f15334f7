// Stand-in for Firebase Storage (not served): objects are files under the app's files folder
// (storage/<bucket>/<path>); an object's download URL is its https URL on the Storage host, as the
// service gives it (nothing here serves that URL).
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor() {

    /** Takes a gs://<bucket>/<path> URL. */
    fun getReferenceFromUrl(fullUrl: String) = Uri.parse(fullUrl).let { StorageReference(it.authority!!, it.path!!.trim('/')) }

    companion object {
        private val storage = FirebaseStorage()

        @JvmStatic
        fun getInstance() = storage
    }
}

class StorageReference internal constructor(private val bucket: String, private val path: String) {

    // getInstance() takes no Context: the running application is asked for its files folder.
    private val file: File
        get() = File((Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context).filesDir,
                "storage/$bucket/$path")

    /**
     * Succeeds even with no object uploaded; the real call then fails.
     */
    val downloadUrl: Task<Uri> get() = Tasks.call { Uri.parse("https://firebasestorage.googleapis.com/v0/b/$bucket/o/${Uri.encode(path)}?alt=media") }

    fun child(pathString: String) = StorageReference(bucket, "$path/$pathString".trim('/'))

    fun putBytes(bytes: ByteArray) = UploadTask(Tasks.call {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        UploadTask.TaskSnapshot(StorageMetadata(this))
    })
}

class StorageMetadata internal constructor(val reference: StorageReference?)
