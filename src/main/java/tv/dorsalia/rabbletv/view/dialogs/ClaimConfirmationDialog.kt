/*
 * Shows a small frameless panel pinned to the bottom of the screen, which the user dismisses with
 * a swipe. The panel is non-modal, so touches outside it reach the activity. onCreateDialog sets
 * the window flags, gravity and a 100dp height. onStart runs later on each start, rewrites the
 * attributes and sets an 80dp height. onResume attaches the swipe listener to the decor view. show
 * commits allowing state loss and drops IllegalStateException, so a late call does not crash.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.controls.SwipeDismissTouchListener

/**
 * Claim confirmation (user claimed ownership of a business)
 */
class ClaimConfirmationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window
        if (window != null) {
            // FLAG_NOT_TOUCH_MODAL passes touches outside the panel to the windows behind it, and
            // clearing FLAG_DIM_BEHIND leaves the activity undimmed.
            window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL)
            window.clearFlags(LayoutParams.FLAG_DIM_BEHIND)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            val params = window.attributes
            // With BOTTOM gravity, y is an upward offset from the bottom edge.
            params.y = UIUtils.dpToPx(activity, 16) // bottom margin

            params.x = 0 // horizontal margin

            params.height = UIUtils.dpToPx(activity, 100)
            val displaySize = getActivity()?.let { UIUtils.getRealScreenSize(it) }
            val width = displaySize?.x
            // When there is no activity, setLayout is skipped and the window keeps its default
            // width.
            if (width != null) {
                window.setLayout(width, UIUtils.dpToPx(activity, 100))
            }
            window.setAttributes(params)
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dlg_claim_confirmation, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the swipe listener is attached again each time. canDismiss
        // returns true for any token, so any completed swipe dismisses the dialog.
        val window = dialog!!.window
        window!!.decorView.setOnTouchListener(SwipeDismissTouchListener(window.decorView,
                object : SwipeDismissTouchListener.DismissCallbacks {
                    override fun canDismiss(token: Any?): Boolean {
                        return true
                    }

                    override fun onDismiss(view: View, token: Any?) {
                        dismiss()
                    }
                }))
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog!!
        val params = dialog.getWindow()!!.getAttributes()
        // FLAG_DIM_BEHIND is set again below, but with dimAmount 0 nothing visibly dims.
        params.dimAmount = 0.0f
        params.horizontalMargin = 0.0f
        params.verticalMargin = 0.0f
        params.flags = params.flags or LayoutParams.FLAG_DIM_BEHIND

        dialog.getWindow()!!.setAttributes(params)

        val displaySize = getActivity()?.let { UIUtils.getRealScreenSize(it) }
        val width = displaySize?.x
        if (width != null) {
            // onStart runs after onCreateDialog, so this 80dp height replaces the 100dp set there.
            dialog.window!!.setLayout(displaySize!!.x, UIUtils.dpToPx(activity, 80))
        }
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // commitAllowingStateLoss lets the dialog be added after the activity has saved its state,
        // at the cost of it not being restored afterwards.
        try {
            var ft = manager?.beginTransaction()
            ft?.add(this, tag)
            ft?.commitAllowingStateLoss();
        } catch (e: IllegalStateException) {
            // ignored: the dialog is simply not shown
        }
    }

    companion object {

        fun newInstance(): ClaimConfirmationDialog {
            val dialog = ClaimConfirmationDialog()
            // Theme 0 leaves the theme to DialogFragment's default for STYLE_NO_FRAME; an instance
            // built with the constructor instead keeps the normal framed style.
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0)

            return dialog
        }
    }
}
