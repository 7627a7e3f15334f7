/*
 * Runs a full-screen place search dialog. Once the typed text reaches three characters, it writes
 * a request document to the Firestore "search" collection and watches that document until it gains
 * a "handled" field. It then loads the document's "res" subcollection, ordered by name, into a
 * StaticPlaceAdapter. Longer text that still starts with the stored base is filtered in the
 * adapter, with no new request. The host activity must implement SearchPlaceFragmentListener:
 * onAttach enforces this, onDetach clears it, and both initSearch and the result handler check it
 * before doing work.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.android.synthetic.main.fragment_search_place.*

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.model.firebase.search.SearchPlacesRequest
import tv.dorsalia.rabbletv.view.main.StaticPlaceAdapter

class SearchPlaceFragment : DialogFragment() {

    private var db: FirebaseFirestore? = null
    private var adapter: StaticPlaceAdapter? = null
    /**
     * Assigned only in initSearch, so reading it before the first request throws.
     */
    private lateinit var searchListener: ListenerRegistration
    private var listener: SearchPlaceFragmentListener? = null
    /**
     * Text of the last request sent. Null or empty means the next text of three or more characters
     * sends a new request.
     */
    var base: String? = null
    /**
     * True from the moment a request is written until its results are shown.
     */
    var fetchingInitial = false
    private var searching = false
    /**
     * Set once recyclerListener is registered on an adapter, so initSearch knows to unregister it
     * from the old adapter first.
     */
    var recyclerListenerAttached = false

    interface SearchPlaceFragmentListener {
        fun closeBarSearch()
        fun onPlaceClicked(place: Place)
    }

    /**
     * Throws when the host does not implement the callbacks, so a wrong host fails when the
     * fragment attaches rather than on the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SearchPlaceFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement SearchPlaceFragmentListener")
        }
    }

    /**
     * Builds a white, untitled dialog that fills the window, and needs a non-null activity. Back
     * presses go to the activity's onBackPressed rather than simply dismissing the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rl = RelativeLayout(activity)
        rl.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                activity?.onBackPressed()
            }
        }

        // The title feature has to be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rl)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * DialogFragment places this inflated view in the dialog, replacing the empty RelativeLayout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_place, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val placeSearchListener = object: TextWatcher {
        override fun afterTextChanged(txt: Editable?) {
            timber.log.Timber.d("afterTextChanged: %s", txt?.toString())
            // Only text of at least 3 characters sends a request, and only when no base is held or
            // the text no longer starts with it. For example, typing "bar" sends a request for
            // "bar", and "barn" then filters the rows already loaded.
            if (txt != null && txt.isNotEmpty() && txt.length >= 3 &&
                (base == null || base!!.isEmpty() || !txt.startsWith(base!!, true))) {
                timber.log.Timber.d("initial search")
                base = txt.toString()
                initSearch(base!!)
            } else if (txt != null && txt.isNotEmpty() && txt.length >= 3 &&
                txt.startsWith(base.toString(), true)) {
                timber.log.Timber.d("filter search")
                adapter?.setSearchText(txt.toString())
            } else if (txt == null || txt.isEmpty() || txt.length < 3) {
                spPlaceResults?.visibility = View.GONE
                base = null
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Wires the text watcher, the keyboard-on-focus behavior and the cancel button, then requests
     * focus.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        db = FirebaseFirestore.getInstance()
        spPlaceEditText?.addTextChangedListener(placeSearchListener)
        spPlaceEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Posted to the view's queue, so the keyboard request runs after the focus change
                // has been handled.
                spPlaceEditText.post {
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                    inputMethodManager?.let { (it as InputMethodManager).showSoftInput(spPlaceEditText, InputMethodManager.SHOW_IMPLICIT) }
                }
            }
        }
        cancel_bar_Search.setOnClickListener {
            listener?.closeBarSearch()
        }
        // Runs after the focus listener is set, so the initial focus also opens the keyboard.
        spPlaceEditText?.requestFocus()
    }

    /**
     * Does nothing once detached. Shows the loading indicator until hideLoading runs.
     */
    private fun initSearch(s: String) {
        if (listener != null) {
            timber.log.Timber.d("initSearch")
            spPlaceLoading?.isEnabled=true
            spPlaceLoading?.visibility = View.VISIBLE
            spPlaceLoading?.bringToFront()
            // Detaches the observer from the adapter that the coming results will replace.
            if (recyclerListenerAttached) adapter?.unregisterAdapterDataObserver(recyclerListener)
            fetchingInitial = true
            // document() with no ID gives a new generated ID, so each search is its own request
            // document.
            val ref = db!!.collection("search").document()
            timber.log.Timber.d("ref.id: %s", ref.id)
            // Reads the edit text directly. When called from the watcher, this equals s.
            ref.set(
                SearchPlacesRequest(
                    spPlaceEditText.text.toString()
                )
            )
            // Kept by its listener so the success handler removes this request's registration, not
            // a newer search's. Otherwise later snapshots of the same document would fetch the
            // results again.
            val resultListener = SearchResultListener(this, ref)
            searchListener = ref.addSnapshotListener(resultListener)
            resultListener.registration = searchListener
        }
    }

    // Waits until the search request is marked handled, then loads its results.
    private class SearchResultListener(
        private val fragment: SearchPlaceFragment,
        private val reference: DocumentReference): EventListener<DocumentSnapshot> {
        lateinit var registration: ListenerRegistration
         override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            // Snapshots that come before "handled" is set, and errors, are ignored, so the
            // listener keeps waiting.
            if (snapshot != null && snapshot.exists() && snapshot.contains("handled")) {
                fragment.db!!.collection("search")
                    .document(reference.id).collection("res")
                    .orderBy("name").get()
                    .addOnSuccessListener { result ->
                        timber.log.Timber.d("fetched res")
                        // Maps each result document to a Place.
                        val places: MutableList<Place> = result.toObjects(Place::class.java)
                        timber.log.Timber.d("fetched %d places", places.size)
                        // Removed before the adapter is rebuilt, so this request loads its results
                        // only once. A dismissed dialog has no listener and nothing to show.
                        registration.remove()
                        if (fragment.listener == null) return@addOnSuccessListener
                        // The first result set installs the adapter. Later sets go through
                        // swapAdapter with true, which also recycles the views of the old adapter.
                        if (fragment.adapter == null) {
                            fragment.adapter = StaticPlaceAdapter(
                                fragment.listener!!,
                                places,
                                fragment.spPlaceEditText?.text.toString()
                            )
                            fragment.spPlaceResults?.adapter = fragment.adapter
                        } else {
                            fragment.adapter = StaticPlaceAdapter(
                                fragment.listener!!,
                                places,
                                fragment.spPlaceEditText?.text.toString()
                            )
                            fragment.spPlaceResults?.swapAdapter(
                                fragment.adapter,
                                true
                            )
                        }
                        // Applies the current text as a filter, since the user may have typed more
                        // while the request was pending.
                        fragment.adapter?.setSearchText(fragment.spPlaceEditText?.text.toString())
                        fragment.spPlaceResults?.visibility = View.VISIBLE
                        // A new LinearLayoutManager is set each time results arrive.
                        fragment.spPlaceResults?.layoutManager =
                            LinearLayoutManager(fragment.context)
                        fragment.spPlaceEditText?.isEnabled =true
                        // From here on, inserts into this adapter hide the loading indicator
                        // through recyclerListener.
                        fragment.adapter?.registerAdapterDataObserver(fragment.recyclerListener)
                        fragment.recyclerListenerAttached = true
                        fragment.fetchingInitial = false
                        fragment.hideLoading()
                    }
            }
        }
    }

    /**
     * Observes the current adapter. Any inserted range hides the loading indicator and clears
     * searching.
     */
    val recyclerListener = object: RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            hideLoading()
            searching = false
        }
    }

    /**
     * Disables and hides the indicator but keeps its layout space, since it uses INVISIBLE rather
     * than GONE.
     */
    private fun hideLoading() {
        spPlaceLoading?.isEnabled = false
        spPlaceLoading?.visibility = View.INVISIBLE
    }

    /**
     * Focuses v and asks with SHOW_FORCED, unlike the SHOW_IMPLICIT request in onViewCreated.
     */
    fun showKeyboard(v: View) {
        val inputMethodManager = v.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        v.requestFocus()
        inputMethodManager?.showSoftInput(v, InputMethodManager.SHOW_FORCED)
    }

    companion object {
        /**
         * Takes no arguments, so all search state starts empty.
         */
        fun newInstance(): SearchPlaceFragment = SearchPlaceFragment()
    }
}
