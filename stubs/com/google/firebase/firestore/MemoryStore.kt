// Stand-in for Cloud Firestore (not served): the in-memory documents, keyed by path, with
// Firestore's value ordering, atomic commits and snapshot listeners called on the main looper.
// Stored values are Long, Double, Boolean, String, Date, GeoPoint, List and Map.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.util.Date
import java.util.TreeMap

internal object MemoryStore {
    object Missing

    data class Row(val path: String, val data: Map<String, Any?>)

    class Write(val path: String, val data: Map<String, Any?>?, val mode: Int) {
        companion object {
            const val SET = 0
            const val MERGE = 1
            const val UPDATE = 2
            const val DELETE = 3

            @Suppress("UNCHECKED_CAST")
            fun set(path: String, data: Any, merge: Boolean) = Write(path, toStore(data) as Map<String, Any?>, if (merge) MERGE else SET)
        }
    }

    private class Watch(val compute: () -> List<Row>, val deliver: (List<Row>, List<Row>) -> Unit) {
        var last: List<Row> = emptyList()
        @Volatile var active = true
    }

    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch>()

    @Synchronized
    fun read(path: String) = docs[path]

    /** The documents directly in a collection, in id order. */
    @Synchronized
    fun children(collection: String) = docs.subMap("$collection/", "${collection}0")
            .filter { it.key.indexOf('/', collection.length + 1) < 0 }.map { Row(it.key, it.value) }

    /** Applies all writes or none (an update of a missing document fails), then tells the listeners. */
    @Synchronized
    fun commit(writes: List<Write>): Exception? {
        writes.firstOrNull { it.mode == Write.UPDATE && docs[it.path] == null }?.let {
            return FirebaseFirestoreException("No document to update: ${it.path}", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        for (w in writes) {
            val old = docs[w.path]
            when (w.mode) {
                Write.DELETE -> docs.remove(w.path)
                Write.SET -> docs[w.path] = w.data!!
                else -> docs[w.path] = w.data!!.entries.fold(LinkedHashMap(old ?: emptyMap())) { m, (k, v) ->
                    put(m, if (w.mode == Write.UPDATE) k.split('.') else listOf(k), v, w.mode == Write.MERGE)
                }
            }
        }
        for (watch in watches) {
            val old = watch.last
            val rows = watch.compute()
            if (rows != old) {
                watch.last = rows
                post { if (watch.active) watch.deliver(old, rows) }
            }
        }
        // A request written to search/{id} is answered by the server stand-in, as the real server would be.
        writes.filter { it.path.matches(Regex("search/[^/]+")) && it.data?.get("req") is Map<*, *> }
                .forEach { post { SearchServer.answer(it.path.substringAfter('/')) } }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(m: LinkedHashMap<String, Any?>, keys: List<String>, value: Any?, merge: Boolean): LinkedHashMap<String, Any?> {
        val old = m[keys[0]]
        m[keys[0]] = when {
            keys.size > 1 -> put(LinkedHashMap(old as? Map<String, Any?> ?: emptyMap()), keys.drop(1), value, merge)
            merge && old is Map<*, *> && value is Map<*, *> ->
                (value as Map<String, Any?>).entries.fold(LinkedHashMap(old as Map<String, Any?>)) { c, (k, v) -> put(c, listOf(k), v, true) }
            else -> value
        }
        return m
    }

    /** Calls deliver(previous rows, rows) on the main looper now and whenever compute() gives other rows. */
    @Synchronized
    fun watch(compute: () -> List<Row>, deliver: (List<Row>, List<Row>) -> Unit): ListenerRegistration {
        val watch = Watch(compute, deliver)
        val rows = compute()
        watch.last = rows
        watches += watch
        post { if (watch.active) deliver(emptyList(), rows) }
        return ListenerRegistration { synchronized(this) { watch.active = false; watches.remove(watch) } }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** The changes that turn old into rows when applied in order (Firestore's oldIndex/newIndex). */
    fun changes(old: List<Row>, rows: List<Row>): List<DocumentChange> {
        val fs = FirebaseFirestore.getInstance()
        fun doc(r: Row) = QueryDocumentSnapshot(DocumentReference(fs, r.path), r.data)
        val current = old.mapTo(ArrayList()) { it.path }
        val result = ArrayList<DocumentChange>()
        val kept = rows.map { it.path }.toSet()
        old.filter { it.path !in kept }.forEach {
            val i = current.indexOf(it.path)
            current.removeAt(i)
            result += DocumentChange(DocumentChange.Type.REMOVED, doc(it), i, -1)
        }
        val before = old.associate { it.path to it.data }
        rows.forEachIndexed { i, row ->
            val j = current.indexOf(row.path)
            if (j < 0) {
                current.add(i, row.path)
                result += DocumentChange(DocumentChange.Type.ADDED, doc(row), -1, i)
            } else if (j != i || before[row.path] != row.data) {
                current.add(i, current.removeAt(j))
                result += DocumentChange(DocumentChange.Type.MODIFIED, doc(row), j, i)
            }
        }
        return result
    }

    /** The value at a dotted field path, or Missing. */
    fun lookup(data: Map<String, Any?>, field: String): Any? {
        var value: Any? = data
        for (key in field.split('.')) {
            if (value !is Map<*, *> || !value.containsKey(key)) return Missing
            value = value[key]
        }
        return value
    }

    /** Firestore's order of value types. */
    fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Date -> 3
        is String -> 4
        is GeoPoint -> 5
        is List<*> -> 6
        else -> 7
    }

    /**
     * Numbers compare as doubles, so NaN sorts after every other number and Longs above 2^53 can
     * tie (2^53 + 1 equals 2^53); Firestore puts NaN first and compares integers exactly.
     */
    fun compare(a: Any?, b: Any?): Int {
        val r = rank(a).compareTo(rank(b))
        if (r != 0) return r
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Date -> a.compareTo(b as Date)
            is String -> a.compareTo(b as String)
            is GeoPoint -> a.compareTo(b as GeoPoint)
            is List<*> -> a.zip(b as List<*>).map { compare(it.first, it.second) }.firstOrNull { it != 0 } ?: a.size.compareTo(b.size)
            else -> if (a == b) 0 else a.toString().compareTo(b.toString())
        }
    }

    /** A value as Firestore stores it; other objects go through the bean mapper. */
    fun toStore(v: Any?): Any? = when (v) {
        // A server timestamp becomes the device's current time when the value is converted, so
        // local listeners see a Date at once; Firestore shows such a pending field as null by
        // default until the server sets it.
        null, is String, is Boolean, is GeoPoint -> v
        is Date -> Date(v.time)
        is Int, is Long, is Short, is Byte -> (v as Number).toLong()
        is Number -> v.toDouble()
        is FieldValue -> Date()
        is Enum<*> -> v.name
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to toStore(it.value) }
        is Collection<*> -> v.mapTo(ArrayList()) { toStore(it) }
        is Array<*> -> v.mapTo(ArrayList()) { toStore(it) }
        else -> BeanMapper.toMap(v)
    }

    fun copy(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to copy(it.value) }
        is List<*> -> v.mapTo(ArrayList()) { copy(it) }
        is Date -> Date(v.time)
        else -> v
    }

    /**
     * Loads firestore-seed.json: {"collection/docId": {fields}, ...}. Whole numbers become Long,
     * {"latitude", "longitude"} becomes a GeoPoint and "now+36h" / "now-2h" a Date relative to now.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadSeed() {
        val json = MemoryStore::class.java.classLoader!!.getResourceAsStream("firestore-seed.json").reader()
        val seed = Gson().fromJson(json, Map::class.java) as Map<String, Any?>
        synchronized(this) { seed.forEach { (path, doc) -> docs[path] = fromJson(doc) as Map<String, Any?> } }
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        is Map<*, *> -> if (v.keys == setOf("latitude", "longitude")) GeoPoint(v["latitude"] as Double, v["longitude"] as Double)
                        else v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to fromJson(it.value) }
        is List<*> -> v.mapTo(ArrayList()) { fromJson(it) }
        is Double -> if (v == Math.rint(v)) v.toLong() else v
        is String -> Regex("now([+-]\\d+)h").matchEntire(v)?.let { Date(System.currentTimeMillis() + it.groupValues[1].toLong() * 3600000L) } ?: v
        else -> v
    }
}
