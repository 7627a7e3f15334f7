// Stand-in for FirebaseUI Firestore (the served versions need AndroidX and the real Firestore): a
// RecyclerView adapter that listens to a Query between startListening() and stopListening() and
// applies each snapshot's document changes as item inserts, changes, moves and removals.
package com.firebase.ui.firestore

import android.support.v7.widget.RecyclerView
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

class FirestoreRecyclerOptions<T> private constructor(internal val query: Query, internal val modelClass: Class<T>) {
    class Builder<T> {
        private var options: FirestoreRecyclerOptions<T>? = null

        fun setQuery(query: Query, modelClass: Class<T>) = apply { options = FirestoreRecyclerOptions(query, modelClass) }

        fun build() = options!!
    }
}

/** The documents the adapter shows, in query order, read as the model class. */
class ObservableSnapshotArray<T> internal constructor(private val modelClass: Class<T>) : Iterable<T> {
    internal val documents = ArrayList<DocumentSnapshot>()

    fun size() = documents.size

    /**
     * This parses the snapshot on every call, so each get gives a new object; FirebaseUI instead
     * caches the parsed model for each document.
     */
    operator fun get(index: Int): T = documents[index].toObject(modelClass)!!

    fun getSnapshot(index: Int) = documents[index]

    override fun iterator() = documents.map { it.toObject(modelClass)!! }.iterator()
}

abstract class FirestoreRecyclerAdapter<T, VH : RecyclerView.ViewHolder>(private val options: FirestoreRecyclerOptions<T>) : RecyclerView.Adapter<VH>() {
    val snapshots = ObservableSnapshotArray(options.modelClass)
    private var registration: ListenerRegistration? = null

    fun startListening() {
        if (registration != null) return
        registration = options.query.addSnapshotListener { value, _ ->
            for (change in value!!.documentChanges) {
                val docs = snapshots.documents
                when (change.type) {
                    DocumentChange.Type.ADDED -> docs.add(change.newIndex, change.document).also { notifyItemInserted(change.newIndex) }
                    DocumentChange.Type.REMOVED -> docs.removeAt(change.oldIndex).also { notifyItemRemoved(change.oldIndex) }
                    DocumentChange.Type.MODIFIED -> if (change.oldIndex == change.newIndex) {
                        docs[change.newIndex] = change.document
                        notifyItemChanged(change.newIndex)
                    } else {
                        docs.removeAt(change.oldIndex)
                        docs.add(change.newIndex, change.document)
                        notifyItemMoved(change.oldIndex, change.newIndex)
                    }
                }
            }
            onDataChanged()
        }
    }

    fun stopListening() {
        registration?.remove()
        registration = null
        snapshots.documents.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = snapshots.size()

    override fun onBindViewHolder(holder: VH, position: Int) = onBindViewHolder(holder, position, snapshots[position])

    protected abstract fun onBindViewHolder(holder: VH, position: Int, model: T)

    open fun onDataChanged() {}
}
