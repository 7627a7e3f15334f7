// Stand-in for Cloud Firestore (not served): references and queries over the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

open class Query internal constructor(
        internal val firestore: FirebaseFirestore,
        internal val collectionPath: String,
        private val filters: List<Filter> = emptyList(),
        private val orders: List<Pair<String, Direction>> = emptyList(),
        private val limit: Long? = null,
        private val after: DocumentSnapshot? = null) {

    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String, val op: String, val value: Any?) {
        fun matches(data: Map<String, Any?>): Boolean {
            val v = MemoryStore.lookup(data, field)
            if (v === MemoryStore.Missing || MemoryStore.rank(v) != MemoryStore.rank(value)) return false
            val c = MemoryStore.compare(v, value)
            return if (op == "==") c == 0 else if (op == ">=") c >= 0 else c <= 0
        }
    }

    private fun copy(filter: Filter? = null, order: Pair<String, Direction>? = null,
                     limit: Long? = this.limit, after: DocumentSnapshot? = this.after) =
            Query(firestore, collectionPath, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit, after)

    fun whereEqualTo(field: String, value: Any?) = copy(filter = Filter(field, "==", MemoryStore.toStore(value)))

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = copy(filter = Filter(field, ">=", MemoryStore.toStore(value)))

    fun whereLessThanOrEqualTo(field: String, value: Any) = copy(filter = Filter(field, "<=", MemoryStore.toStore(value)))

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)

    /**
     * A limit of zero gives no rows here and a negative one fails in take() only when the query
     * runs; Firestore rejects a limit that is not positive when limit() is called.
     */
    fun limit(limit: Long) = copy(limit = limit)

    /**
     * A snapshot of a document that does not exist is accepted here and compared as empty data;
     * Firestore throws IllegalArgumentException for it.
     */
    fun startAfter(snapshot: DocumentSnapshot) = copy(after = snapshot)

    fun get(): Task<QuerySnapshot> {
        val rows = run()
        return Tasks.forResult(QuerySnapshot(this, rows, MemoryStore.changes(emptyList(), rows)))
    }

    fun addSnapshotListener(listener: EventListener<in QuerySnapshot>): ListenerRegistration =
            MemoryStore.watch({ run() }) { old, rows -> listener.onEvent(QuerySnapshot(this, rows, MemoryStore.changes(old, rows)), null) }

    /** The query's documents, as Firestore orders them: by the orderBy fields (or the range field), then by id. */
    internal fun run(): List<MemoryStore.Row> {
        val order = orders.ifEmpty { filters.filter { it.op != "==" }.take(1).map { it.field to Direction.ASCENDING } }
        val last = order.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<MemoryStore.Row> { a, b ->
            order.fold(0) { c, (field, dir) ->
                if (c != 0) c else MemoryStore.compare(MemoryStore.lookup(a.data, field), MemoryStore.lookup(b.data, field)) * (if (dir == Direction.ASCENDING) 1 else -1)
            }.takeIf { it != 0 } ?: a.path.compareTo(b.path) * (if (last == Direction.ASCENDING) 1 else -1)
        }
        var rows = MemoryStore.children(collectionPath)
                .filter { row -> filters.all { it.matches(row.data) } && order.all { MemoryStore.lookup(row.data, it.first) !== MemoryStore.Missing } }
                .sortedWith(comparator)
        after?.let { cursor -> rows = rows.filter { comparator.compare(it, MemoryStore.Row(cursor.reference.path, cursor.stored ?: emptyMap())) > 0 } }
        return if (limit == null) rows else rows.take(limit.toInt())
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path.trim('/')) {
    fun document() = document(autoId())

    /**
     * The resulting path is not checked for an even segment count; Firestore throws
     * IllegalArgumentException when it does not name a document.
     */
    fun document(path: String) = DocumentReference(firestore, "$collectionPath/${path.trim('/')}")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val error = MemoryStore.commit(listOf(MemoryStore.Write.set(ref.path, data, false)))
        return if (error == null) Tasks.forResult(ref) else Tasks.forException(error)
    }

    private fun autoId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        private val random = SecureRandom()
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, path: String) {
    val path: String = path.trim('/')
    val id: String get() = path.substringAfterLast('/')

    fun collection(path: String) = CollectionReference(firestore, "${this.path}/${path.trim('/')}")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, MemoryStore.read(path)))

    fun set(data: Any): Task<Void> = voidTask(MemoryStore.commit(listOf(MemoryStore.Write.set(path, data, false))))

    fun set(data: Any, options: SetOptions): Task<Void> = voidTask(MemoryStore.commit(listOf(MemoryStore.Write.set(path, data, true))))

    /** Keys are field paths ("a.b"); fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> =
            voidTask(MemoryStore.commit(listOf(MemoryStore.Write(path, MemoryStore.toStore(data) as Map<String, Any?>, MemoryStore.Write.UPDATE))))

    fun delete(): Task<Void> = voidTask(MemoryStore.commit(listOf(MemoryStore.Write(path, null, MemoryStore.Write.DELETE))))

    fun addSnapshotListener(listener: EventListener<in DocumentSnapshot>): ListenerRegistration =
            MemoryStore.watch({ listOfNotNull(MemoryStore.read(path)?.let { MemoryStore.Row(path, it) }) }) { _, rows ->
                listener.onEvent(DocumentSnapshot(this, rows.firstOrNull()?.data), null)
            }
}
