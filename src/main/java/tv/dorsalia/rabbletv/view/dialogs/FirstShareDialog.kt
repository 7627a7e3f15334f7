/*
 * Shows a frameless strip near the bottom of the screen that does not block the activity beneath
 * and can be swiped away. The window is shaped twice: onCreateDialog sets gravity, offset and a
 * 56dp height, then onStart widens it to the real screen width at 80dp. onResume attaches the
 * swipe handler, which dismisses the fragment.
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
import android.view.WindowManager
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.utils.UIUtils
import tv.dorsalia.rabbletv.view.controls.SwipeDismissTouchListener

class FirstShareDialog : DialogFragment() {

    companion object {

        fun newInstance(): FirstShareDialog {
            val fragment = FirstShareDialog()
            // Theme 0 keeps the default theme for the no-frame style.
            fragment.setStyle(STYLE_NO_FRAME, 0)
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val win = dialog.window
        if (win != null) {
            // Touches outside the window pass through to the windows behind it.
            win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            win.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)

            val params = win.attributes
            // With bottom gravity, y lifts the window 16dp above the bottom edge.
            params.y = UIUtils.dpToPx(activity, 16)
            params.x = 0
            params.height = UIUtils.dpToPx(activity, 56)
            win.attributes = params
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dlg_first_share, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Each resume installs a new listener on the decor view, replacing the previous one.
        dialog.window!!.decorView.setOnTouchListener(SwipeDismissTouchListener(dialog.window!!.decorView, object : SwipeDismissTouchListener.DismissCallbacks {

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

        val win = dialog.window

        val params = win!!.attributes
        params.dimAmount = 0f
        params.horizontalMargin = 0f
        params.verticalMargin = 0f
        // The dim flag is set again, but dimAmount 0 leaves the background undarkened.
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        win.attributes = params

        val size = activity?.let { UIUtils.getRealScreenSize(it) }
        // With no activity, size is null and the 56dp height from onCreateDialog stays.
        size?.x?.let { win.setLayout(it, UIUtils.dpToPx(activity, 80)) }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added after state is saved; an
     * IllegalStateException is ignored, so nothing appears.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        try {
            val transaction = manager?.beginTransaction()
            transaction?.add(this, tag)
            transaction?.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }
    }
}
