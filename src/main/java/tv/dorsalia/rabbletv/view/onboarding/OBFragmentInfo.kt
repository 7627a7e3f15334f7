/*
 * Shows an introductory onboarding screen with formatted text and a button that tells the host
 * activity to move on. The host must implement OBFragmentInfoListener, which is held only between
 * onAttach and onDetach.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_obfragment_info.*

import tv.dorsalia.rabbletv.R

class OBFragmentInfo : Fragment() {

    private var listener: OBFragmentInfoListener? = null

    interface OBFragmentInfoListener {
        fun onInfoNextClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other context throws, so the fragment cannot be attached to an activity that does
        // not handle the next-step callback.
        if (context is OBFragmentInfoListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OBFragmentInfoListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_obfragment_info, container, false)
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

        // The string resource is parsed as HTML, so markup inside it appears as styled text rather
        // than literal tags.
        infoText3?.text = Html.fromHtml(resources.getString(R.string.you_will_find_the_best_bars_for_watch_parties_cold_beers_and_good_times))

        // Taps while no listener is attached are ignored rather than failing.
        infoButton?.setOnClickListener {
            if (listener != null) {
                listener!!.onInfoNextClicked()
            }
        }
    }

    companion object {

        fun newInstance(): OBFragmentInfo {
            return OBFragmentInfo()
        }
    }
}
