/*
 * Shows a full-screen, frameless primer that asks the user whether to share their location before
 * any permission request. Each of its two buttons logs a "geo_primer" analytics event, with
 * "allowed" set to "yes" or "no", and then calls the matching LocationPrimerListener method on the
 * host. The host activity must implement that listener, which is cleared on detach. The analytics
 * instance is created in onViewCreated, after the click handlers are set.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import tv.dorsalia.rabbletv.R

class LocationPrimerFragment: DialogFragment(), View.OnClickListener {

    private var listener: LocationPrimerListener? = null
    private var primerForCheckIn: Boolean = false
    private lateinit var fbAnalytics: FirebaseAnalytics

    /**
     * The context is force-unwrapped only to build the exception message.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is LocationPrimerListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement LocationPrimerListener")
        }
    }

    /**
     * Logs the event before calling the listener, so the choice is recorded even if the host
     * dismisses the dialog.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.notNowButton -> {
                val bundle = Bundle()
                bundle.putString("allowed", "no")
                fbAnalytics.logEvent("geo_primer", bundle)
                listener!!.onNotNowClicked()
            }
            R.id.shareLocationButton -> {
                val bundle = Bundle()
                bundle.putString("allowed", "yes")
                fbAnalytics.logEvent("geo_primer", bundle)
                listener!!.onShareLocationClicked()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light)
        arguments?.let {
            primerForCheckIn = it.getBoolean(ARG_PRIMER_FOR_CHECKIN)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location_primer, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both buttons are TextViews that share this fragment as their click handler.
        view!!.findViewById<TextView>(R.id.notNowButton).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.shareLocationButton).setOnClickListener(this)

        // onClick reads fbAnalytics, so it must be assigned here before the first tap.
        context?.let { fbAnalytics = FirebaseAnalytics.getInstance(it) }
    }

    interface LocationPrimerListener {
        fun onNotNowClicked()
        fun onShareLocationClicked()
    }

    companion object {

        /**
         * Argument key for the check-in flag that onCreate reads.
         */
        val ARG_PRIMER_FOR_CHECKIN = "ARG_PRIMER_FOR_CHECKIN"

        /**
         * Same as newInstance(false).
         */
        fun newInstance(): LocationPrimerFragment {
            val fragment = LocationPrimerFragment()
            val args = Bundle()
            args.putBoolean(ARG_PRIMER_FOR_CHECKIN, false)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(primerForCheckIn: Boolean): LocationPrimerFragment {
            val fragment = LocationPrimerFragment()
            val args = Bundle()
            args.putBoolean(ARG_PRIMER_FOR_CHECKIN, primerForCheckIn)
            fragment.arguments = args
            return fragment
        }

    }

}
