/*
 * Collects a business location and a contact email in a full-screen dialog, then hands a prefilled
 * email to the system chooser. The location field cannot be typed into. Touching it asks the host
 * to pick a place, and setBusinessLocation stores the chosen name as the field's text and the
 * place id in its tag. validate runs after every email edit and after each location is set. It
 * shows the send button only when both fields are filled and the email matches the address
 * pattern. Sending disables all three controls and sets sendAttempted before the chooser opens.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import timber.log.Timber
import tv.dorsalia.rabbletv.R

/**
 * Display message and email form to send a request to add a business
 */
class AddBusinessFragment : DialogFragment() {

    /**
     * Becomes true on the first send tap and is never reset in this instance.
     */
    var sendAttempted = false

    interface AddBusinessFragmentListener {
        /**
         * Called on a tap of the location field; setBusinessLocation is the way a chosen place
         * returns to this dialog.
         */
        fun onAddBusinessLocation()
        fun onAddBusiness(placeId: String, email: String)
        fun onAddBusinessRequestSent()
    }

    /**
     * Bound in onAttach and cleared in onDetach.
     */
    private var listener: AddBusinessFragmentListener? = null

    companion object {

        fun newInstance() = AddBusinessFragment()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = when (context) {
            is AddBusinessFragmentListener -> context
            else ->
                throw RuntimeException("${context!!} must implement AddBusinessFragmentListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = RelativeLayout(activity)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_business, container, false)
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

        val locationInput = view.findViewById<EditText>(R.id.businessLocation)
        // Returning true consumes every touch, so the field gets no focus or keyboard. Only
        // ACTION_UP fires the callback, so one tap makes one call rather than one per down or move
        // event.
        locationInput.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) listener?.onAddBusinessLocation()
            true
        }

        val emailInput = view.findViewById<EditText>(R.id.businessEmail)
        // Only afterTextChanged does any work, and validate reads the fields from the view rather
        // than from s.
        emailInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }
        })

        val button = view.findViewById<TextView>(R.id.sendAddBusiness)
        // Disables the inputs and the button first, so a second tap cannot open another chooser;
        // nothing in this class enables them again.
        button.setOnClickListener {
            locationInput.isEnabled = false
            emailInput.isEnabled = false
            button.isEnabled = false
            sendAttempted = true

            // The place id comes from the tag that setBusinessLocation stores next to the name.
            sendBusinessRequestEmail(locationInput.text.toString(), locationInput.tag.toString(), emailInput.text.toString())
        }

    }

    @SuppressWarnings("MagicNumber")
    fun sendBusinessRequestEmail(placeName: String, placeId: String, fromEmail: String) {
        /* Create the Intent */
        val emailIntent = Intent(android.content.Intent.ACTION_SEND)

        /* Fill it with Data */
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf("help@company.example"))
        val subject = String.format("ADD BUSINESS REQUEST - %s", placeName)
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
        val body = String.format("I am interested in Examplecast for %s\n\n" +
                "Place name: %s (%s)\n" +
                "Email: %s\n", placeName, placeName, placeId, fromEmail)
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body)

        /* Send it off to the Activity-Chooser */
        emailIntent.type = "message/rfc822"
        // Wrapping the intent in a chooser shows the app list on every send, even when a default
        // mail app is set.
        startActivity(Intent.createChooser(emailIntent, "Send Email With"))
    }

    /**
     * Requires a live view; view!! throws if this is called before onCreateView or after
     * onDestroyView. validate is called explicitly because the text watcher is attached only to
     * the email field, so setting the location text does not trigger it.
     */
    @SuppressWarnings("MagicNumber")
    fun setBusinessLocation(placeId: String, placeName: String) {
        Timber.d("setBusinessLocation: %s (%s)", placeName, placeId)
        view!!.findViewById<EditText>(R.id.businessLocation).setText(placeName)
        view!!.findViewById<EditText>(R.id.businessLocation).tag = placeId

        validate()
    }

    fun validate() {
        val locationInput = view!!.findViewById<EditText>(R.id.businessLocation)
        val emailInput = view!!.findViewById<EditText>(R.id.businessEmail)
        val button = view!!.findViewById<TextView>(R.id.sendAddBusiness)

        val showButton = !TextUtils.isEmpty(locationInput.text) &&
                !TextUtils.isEmpty(emailInput.text) &&
                Patterns.EMAIL_ADDRESS.matcher(emailInput.text).matches()

        button.visibility = if (showButton) View.VISIBLE else View.INVISIBLE
    }

}
