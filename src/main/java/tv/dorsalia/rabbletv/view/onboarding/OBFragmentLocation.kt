/*
 * Presents the onboarding step that asks the user either to enable location or to skip it. Each
 * button forwards to one of the two OBFragmentLocationListener callbacks on the host activity. The
 * listener is held from onAttach to onDetach.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_obfragment_location.*

import tv.dorsalia.rabbletv.R

class OBFragmentLocation : Fragment() {

    private var listener: OBFragmentLocationListener? = null

    interface OBFragmentLocationListener {
        fun onLocationClicked()
        fun onLocationNotNowClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement OBFragmentLocationListener throws, so
        // both buttons always have a handler while attached.
        if (context is OBFragmentLocationListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_obfragment_location, container, false)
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

        // The fragment only reports the choice; any permission request or navigation is left to
        // the host's onLocationClicked.
        obLocationButton?.setOnClickListener {
            if (listener != null) {
                listener!!.onLocationClicked()
            }
        }

        // Skipping is reported through its own callback, so the host can continue onboarding
        // without a location.
        obLocationNotNow?.setOnClickListener {
            if (listener != null) {
                listener!!.onLocationNotNowClicked()
            }
        }
    }

    companion object {

        fun newInstance(): OBFragmentLocation {
            return OBFragmentLocation()
        }
    }
}
