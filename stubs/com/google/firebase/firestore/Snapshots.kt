// Stand-in for Cloud Firestore (not served): point-in-time snapshots of documents and queries.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val stored: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = stored != null

    fun contains(field: String) = stored != null && MemoryStore.lookup(stored, field) !== MemoryStore.Missing

    operator fun get(field: String): Any? = stored?.let { MemoryStore.lookup(it, field) }.takeIf { it !== MemoryStore.Missing }?.let { MemoryStore.copy(it) }

    open fun <T> toObject(valueType: Class<T>): T? = stored?.let { BeanMapper.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, stored: Map<String, Any?>) : DocumentSnapshot(reference, stored) {
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot, val oldIndex: Int, val newIndex: Int) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(internal val query: Query, rows: List<MemoryStore.Row>, val documentChanges: List<DocumentChange>) : Iterable<QueryDocumentSnapshot> {
    private val docs = rows.map { QueryDocumentSnapshot(DocumentReference(query.firestore, it.path), it.data) }

    val documents: List<DocumentSnapshot> get() = docs

    // Callers read both isEmpty and isEmpty(), as Kotlin allows on the real (Java) class.
    val isEmpty: Boolean @JvmName("isEmptyProperty") get() = docs.isEmpty()

    fun isEmpty() = docs.isEmpty()

    fun size() = docs.size

    fun <T> toObjects(clazz: Class<T>): MutableList<T> = docs.mapTo(ArrayList()) { it.toObject(clazz) }

    override fun iterator() = docs.iterator()
}
