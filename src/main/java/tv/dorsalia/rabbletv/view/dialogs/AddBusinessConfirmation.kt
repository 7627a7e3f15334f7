/*
 * Shows a full-screen, white, untitled dialog holding a confirmation layout, and passes the tap on
 * its close view to the host activity. The host must implement AddBusinessConfirmationListener.
 * The listener is bound in onAttach and cleared in onDetach, so clicks reach the host only while
 * the fragment is attached. The dialog never dismisses itself, so closing it is the host's job.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import tv.dorsalia.rabbletv.R

/**
 * Display message after successfully submitting an Add Business request
 */
class AddBusinessConfirmation : DialogFragment() {

    /**
     * The host receives this call when the close view is tapped and decides how the dialog goes
     * away.
     */
    interface AddBusinessConfirmationListener {
        fun onAddBusinessConfirmationClose()
    }

    /**
     * Non-null only between onAttach and onDetach; a click outside that window calls nothing.
     */
    private var listener: AddBusinessConfirmationListener? = null

    companion object {

        fun newInstance() = AddBusinessConfirmation()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Any host that does not implement the interface throws here, so the dialog fails as soon
        // as it attaches rather than later on a click.
        listener = when (context) {
            is AddBusinessConfirmationListener -> context
            else ->
                throw RuntimeException("${context!!} must implement AddBusinessFragmentListener")
        }

    }

    /**
     * Builds a plain Dialog around an empty RelativeLayout; DialogFragment then installs the view
     * returned by onCreateView as its content. The white background and MATCH_PARENT window size
     * make it cover the screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = RelativeLayout(activity)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(activity)
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_business_confirmation, container, false)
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

        val closeButton = view.findViewById<TextView>(R.id.closeBusinessConfirmation)
        // The ?. skips wiring when the inflated layout has no view with this id.
        closeButton?.setOnClickListener {
            listener?.onAddBusinessConfirmationClose()
        }

    }

}
