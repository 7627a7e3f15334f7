// Stand-in for Cloud Firestore (not served): an in-memory document database with the members the
// app calls. Writes apply at once; Tasks are real play-services Tasks and snapshot listeners are
// called on the main looper. The store is filled from firestore-seed.json on the first getInstance().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFirestore private constructor() {

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch()

    /**
     * The settings are ignored here and a late call never throws; Firestore applies them and
     * throws IllegalStateException once the instance has been used.
     */
    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {}

    /** Runs the function at once against the store; its writes commit together when it returns. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = synchronized(MemoryStore) {
        // The function runs once on the calling thread under the store's lock, with no retry;
        // Firestore runs it off the main thread and retries when the documents it read change.
        val transaction = Transaction()
        try {
            val result = function.apply(transaction)
            MemoryStore.commit(transaction.writes)?.let { return Tasks.forException(it) }
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    companion object {
        private val INSTANCE by lazy { MemoryStore.loadSeed(); FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = INSTANCE
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun setPersistenceEnabled(enabled: Boolean) = this
        fun build() = FirebaseFirestoreSettings()
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge() = MERGE
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stored as the time of the write. */
        @JvmStatic
        fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

/**
 * Any latitude or longitude is accepted here; Firestore's GeoPoint throws IllegalArgumentException
 * outside [-90, 90] and [-180, 180].
 */
data class GeoPoint(val latitude: Double, val longitude: Double) : Comparable<GeoPoint> {
    override fun compareTo(other: GeoPoint) =
            compareValuesBy(this, other, { it.latitude }, { it.longitude })
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, ABORTED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
annotation class Exclude

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
annotation class ServerTimestamp

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

class Transaction internal constructor() {
    internal val writes = ArrayList<MemoryStore.Write>()

    fun get(documentRef: DocumentReference) = DocumentSnapshot(documentRef, MemoryStore.read(documentRef.path))

    fun set(documentRef: DocumentReference, data: Any) = apply { writes += MemoryStore.Write.set(documentRef.path, data, false) }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) = apply { writes += MemoryStore.Write.set(documentRef.path, data, true) }

    fun delete(documentRef: DocumentReference) = apply { writes += MemoryStore.Write(documentRef.path, null, MemoryStore.Write.DELETE) }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult?
    }
}

class WriteBatch internal constructor() {
    private val writes = ArrayList<MemoryStore.Write>()

    fun set(documentRef: DocumentReference, data: Any) = apply { writes += MemoryStore.Write.set(documentRef.path, data, false) }

    fun commit(): Task<Void> = voidTask(MemoryStore.commit(writes))
}

internal fun voidTask(error: Exception?): Task<Void> =
        if (error == null) Tasks.forResult<Void>(null) else Tasks.forException(error)
