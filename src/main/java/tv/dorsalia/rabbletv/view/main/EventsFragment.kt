/*
 * Shows the fragment_events layout and requires its host to implement the empty EventsListener
 * interface, checked in onAttach and released in onDetach. The host can call updateLink to write a
 * URI into the testUri text view.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kotlin.jvm.JvmStatic

import tv.dorsalia.rabbletv.R

/**
 * A simple [Fragment] subclass.
 * Use the [EventsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class EventsFragment : Fragment() {
    /**
     * Holds the host only between onAttach and onDetach.
     */
    private var listener: EventsListener? = null

    companion object {
        @JvmStatic
        fun newInstance() : EventsFragment {
            return EventsFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EventsListener) {
            listener = context
        } else {
            throw RuntimeException("${context.toString()} must implement EventsListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_events, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * If the view has not been created yet or has already been destroyed, view is null and the
     * call does nothing.
     */
    fun updateLink(uri: Uri) {
        view?.findViewById<TextView>(R.id.testUri)?.text = String.format("URI: %s", uri.toString())
    }

    /**
     * Has no methods, so implementing it only satisfies the check in onAttach.
     */
    interface EventsListener {

    }
}
