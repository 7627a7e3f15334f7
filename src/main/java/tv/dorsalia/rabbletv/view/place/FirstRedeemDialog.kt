/*
 * Shows a frameless dialog with two buttons, share now and share later, and reports the user's
 * choice two ways: an analytics event and a callback to the host. The host context must implement
 * FirstOfferFragmentListener, which onAttach checks and onDetach clears. onViewCreated wires both
 * buttons to this fragment as click listener and creates the analytics instance, so onClick
 * depends on it having run first.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import tv.dorsalia.rabbletv.R

class FirstRedeemDialog : DialogFragment(), View.OnClickListener {
    private var listener : FirstOfferFragmentListener? = null
    private lateinit var fbAnalytics: FirebaseAnalytics

    companion object {
        fun newInstance(): FirstRedeemDialog {
            return FirstRedeemDialog()
        }
    }

    /**
     * Callbacks the host receives after the matching analytics event is logged.
     */
    interface FirstOfferFragmentListener {
        fun onShareClicked()
        fun onShareLaterClicked()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is FirstOfferFragmentListener) {
            listener = context
        } else {
            // A host without the interface fails at attach time, before any view exists; a null
            // context throws a NullPointerException here instead.
            throw RuntimeException(context!!.toString() + " must implement FirstOfferFragmentListener")
        }
    }

    override fun onClick(view: View) {
        // Both branches log the same event name and differ only in the "shared" value, "no" or
        // "yes", so the two choices are told apart by that parameter.
        when (view.id) {
            R.id.firstRedeemShareLaterButton -> {
                val bundle = Bundle()
                bundle.putString("shared", "no")
                fbAnalytics.logEvent("first_redeem_share_offer", bundle)
                listener!!.onShareLaterClicked()
            }
            R.id.firstRedeemShareLocationButton -> {
                val bundle = Bundle()
                bundle.putString("shared", "yes")
                fbAnalytics.logEvent("first_redeem_share_offer", bundle)
                listener!!.onShareClicked()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the dialog's frame and title area, and the Holo Light theme styles
        // the content.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dlg_first_redeem, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops the fragment from holding the host after detach, and any
        // later click would throw on listener!!.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val shareLaterButton = view.findViewById<TextView>(R.id.firstRedeemShareLaterButton)
        shareLaterButton.setOnClickListener(this)
        val shareButton = view.findViewById<RelativeLayout>(R.id.firstRedeemShareLocationButton)
        shareButton.setOnClickListener(this)
        // fbAnalytics stays uninitialised if context is null here, and a later click would then
        // throw when it is read.
        if (context != null) {
            fbAnalytics = FirebaseAnalytics.getInstance(this.context!!)
        }
    }
}
