/*
 * Shows one place special in a dialog built from the shared event layout, with the save and audio
 * controls hidden and share clicks forwarded to the host activity. newInstance packs the event,
 * special text, place name and weekday into the arguments. onCreate unpacks them, and
 * onViewCreated binds them through a PlaceEventDialogItem. The host must implement
 * PlaceSpecialListener, which onAttach checks when the fragment attaches.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.google.firebase.auth.FirebaseAuth

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.BindEventandSpecial
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.viewmodel.PlaceEventDialogItem

/**
 * These Bundle keys are shared by newInstance and onCreate, and both must use the same names.
 */
private const val ARG_EVENT_ID = "ARG_EVENT_ID"
private const val ARG_SPECIALS = "ARG_SPECIALS"
private const val ARG_PLACE_NAME = "ARG_PLACE_NAME"
private const val ARG_WEEK_DAY = "ARG_WEEK_DAY"


class SpecialsFragment : DialogFragment() {

    private  var event: Event? = null
    private  var special: String? = null
    private lateinit var auth: FirebaseAuth
    private var placeName: String? = null
    var vm: PlaceEventDialogItem?= null
    /**
     * Bundle.getInt yields 0 when the key is missing, so this value stays non-null after onCreate.
     */
    private var weekDay: Int? = 0
    private var listener: PlaceSpecialListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaceSpecialListener){
            listener = context
        }
        else{
            // Any host that does not implement PlaceSpecialListener fails here when the dialog
            // attaches.
            throw RuntimeException(context.toString() + " must implement PlaceEventListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()

        arguments?.let {
            event = it.getParcelable(ARG_EVENT_ID)
            special = it.getString(ARG_SPECIALS)
            placeName = it.getString(ARG_PLACE_NAME)
            weekDay = it.getInt(ARG_WEEK_DAY)

        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Share clicks after detach reach no host because the call goes through listener?.
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // The width is set each time the dialog resumes, once its window exists, so the dialog
        // spans the full screen width.
        var params = dialog.window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window.attributes = params

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vm = PlaceEventDialogItem(view)
        if(special != null) {
            // When a special is present the place name must be present too, or the !! throws.
            vm!!.bind(special!!, placeName!!, weekDay!!)
        }else{
            // Without a special, the dialog shows placeholder text with an empty place name and
            // day 0.
            vm!!.bind("Invalid event", "" , 0)
        }

        val saveButton: RelativeLayout = view.findViewById(R.id.eventSaveContainer)
        saveButton.visibility =View.GONE
        val audioButton: LinearLayout = view.findViewById(R.id.Eventaudio)
        audioButton .visibility =View.GONE

        val shareButton: RelativeLayout? = view.findViewById(R.id.eventShareContainer)
        shareButton?.setOnClickListener {
            listener?.onSpecialShareClicked(special!!)
        }
    }

    interface PlaceSpecialListener {

        fun onSpecialShareClicked(special: String)
    }

    companion object {

        @JvmStatic
        fun newInstance(event: BindEventandSpecial, placeName: String) =
            SpecialsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_EVENT_ID, event.event)
                    putString(ARG_SPECIALS, event.special)
                    putString(ARG_PLACE_NAME,placeName)
                    // The value of the given BindEventandSpecial must be non-null, or building the
                    // fragment throws.
                    putInt(ARG_WEEK_DAY,event.value!!)
                }
            }
    }
}
