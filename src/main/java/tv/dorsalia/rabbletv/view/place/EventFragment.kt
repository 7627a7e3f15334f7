/*
 * Shows a single Event in a dialog and forwards save and share taps to the host, which must
 * implement PlaceEventListener. newInstance puts the event into the arguments, onCreate reads it
 * back, and onViewCreated binds it through PlaceEventDialogItem and wires the two buttons.
 * Meanwhile checkEvent looks the event up under the signed-in user's Firestore profile. If it is
 * found there, the save button switches to a disabled SAVED state.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.viewmodel.PlaceEventDialogItem

private const val ARG_EVENT_ID = "ARG_EVENT_ID"

class EventFragment : DialogFragment() {
    private var event : Event? = null
    private var listener: PlaceEventListener? = null
    private lateinit var auth:FirebaseAuth
    var vm :PlaceEventDialogItem?= null

    interface PlaceEventListener {
        fun onEventSaveClicked(event: Event)
        fun onEventShareClicked(event: Event)
    }

    /**
     * Reads profiles/{uid}/events/{event id} asynchronously, and a present document means the user
     * already saved this event. It needs a signed-in user and a non-null event with a non-null id,
     * since the !! operators throw otherwise.
     */
    fun checkEvent(){
        FirebaseFirestore.getInstance()
                .collection("profiles").document(auth.currentUser!!.uid)
                .collection("events").document(event!!.id!!)
                .get()
                .addOnSuccessListener {
                    // Clearing the click listener stops further save taps. The icon is tinted
                    // through a mutated drawable, so the grey filter stays on this instance and is
                    // not shared with other uses of the resource.
                    if(it!=null && it.exists()) {
                        // The view or activity may be gone when the query returns. In that case a
                        // !! throws, and the exception is only logged.
                        try {
                            view!!.findViewById<RelativeLayout>(R.id.eventSaveContainer)!!.setOnClickListener(null)
                            view!!.findViewById<TextView>(R.id.eventSavetext)!!.text="SAVED"
                            val color = ContextCompat.getColor(activity!!, R.color.dorsaliaGreyDisabled)
                            val drawable = ContextCompat.getDrawable(activity!!, R.drawable.ic_icon_correct)
                            drawable?.mutate()?.setColorFilter(color,PorterDuff.Mode.SRC_ATOP)
                            view!!.findViewById<TextView>(R.id.eventSavetext)?.setTextColor(color)
                            view!!.findViewById<ImageView>(R.id.eventSaveIcon)?.setImageDrawable(drawable)
                        }catch (ex : Exception){
                            Timber.d(ex.message)
                        }
                    }
                }
    }
    /**
     * Fails fast when the host lacks PlaceEventListener, so listener is set from attach until
     * onDetach clears it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaceEventListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement PlaceEventListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth= FirebaseAuth.getInstance()
        // Without arguments, event stays null and onViewCreated binds placeholder text instead.
        arguments?.let {
            event = it.getParcelable<Event>(ARG_EVENT_ID)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Widens the dialog to full screen width each time it resumes, and the height keeps its
        // current value.
        val params  = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkEvent()
        vm = PlaceEventDialogItem(view)
        // A null event binds a fixed message with an empty second field and zero.
        if(event != null)
            vm!!.bind(event!!)
        else
            vm!!.bind("Invalid event", "", 0)

        // Taps do nothing when there is no event or the listener has been cleared.
        view.findViewById<RelativeLayout>(R.id.eventSaveContainer)?.setOnClickListener {
            event?.let{
                listener?.onEventSaveClicked(event!!)
            }
        }

        view.findViewById<RelativeLayout>(R.id.eventShareContainer)?.setOnClickListener {
            event?.let{
                listener?.onEventShareClicked(it)
            }
        }

    }
    companion object {
        @JvmStatic
        fun newInstance(event: Event) =
                EventFragment().apply {
                    // Keeping the event in the arguments lets onCreate read it again when the
                    // system recreates the fragment.
                    arguments = Bundle().apply {
                        putParcelable(ARG_EVENT_ID, event)
                    }
                }

    }

}
