// Stand-in for Firebase Storage's UploadTask (not served): a Task of the upload's snapshot, run by
// a real play-services Task that it passes each call to.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * Only the abstract Task methods are passed on; calls such as addOnCompleteListener or
 * continueWith keep Task's defaults, which throw UnsupportedOperationException, where the real
 * UploadTask supports them.
 */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(val metadata: StorageMetadata?)

    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot? = task.result
    override fun <X : Throwable?> getResult(type: Class<X>): TaskSnapshot? = task.getResult(type)
    override fun getException() = task.exception
    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = task.addOnSuccessListener(listener)
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) = task.addOnSuccessListener(executor, listener)
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) = task.addOnSuccessListener(activity, listener)
    override fun addOnFailureListener(listener: OnFailureListener) = task.addOnFailureListener(listener)
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = task.addOnFailureListener(executor, listener)
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = task.addOnFailureListener(activity, listener)
}
