/*
 * Shows one offer in a dialog and passes every button tap to the hosting context, which must
 * implement OfferFragmentListener. The offer and an optional per-profile record arrive as
 * parcelables through newInstance and are unpacked in onCreate. onViewCreated then fills the
 * static text and calls updateViews, which styles the claim, redeem and share controls from three
 * flags: claimed, redeemed and active. The host can push a new profile record through
 * updateProfileOffer, which reruns the same styling on the existing views, so each setup method
 * sets both the enabled and the disabled look and does not assume a fresh layout.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Offer
import tv.dorsalia.rabbletv.model.firebase.ProfileOffer

/**
 * Bundle keys shared by newInstance and onCreate; renaming only one side leaves the matching field
 * null.
 */
private const val ARG_OFFER = "ARG_OFFER"
private const val ARG_PROFILE_OFFER = "ARG_PROFILE_OFFER"

/**
 * A simple [DialogFragment] subclass.
 * Use the [OfferFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OfferFragment : DialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so every callback goes through a safe call and is
     * skipped while the fragment is detached.
     */
    private var listener: OfferFragmentListener? = null
    private var offer: Offer? = null
    /**
     * Null means the profile has no record for this offer; isClaimed and isRedeemed then return
     * false, and the dialog shows the unclaimed, unused state.
     */
    private var profileOffer: ProfileOffer? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface throws here, at attach time, rather than going unnoticed
        // until a button is tapped.
        if (context is OfferFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The framework restores arguments when the fragment is recreated, so reading them here
        // recovers both fields; with no arguments both stay null and onViewCreated reports
        // invalidOffer.
        arguments?.let {
            offer = it.getParcelable(ARG_OFFER)
            profileOffer = it.getParcelable(ARG_PROFILE_OFFER)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_offer, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param offer Parameter 1.
         * @param profileOffer Parameter 2.
         * @return A new instance of fragment OfferFragment.
         */
        @JvmStatic
        fun newInstance(offer: Offer, profileOffer: ProfileOffer?) =
                OfferFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_OFFER, offer)
                        putParcelable(ARG_PROFILE_OFFER, profileOffer)
                    }
                }
    }

    interface OfferFragmentListener {
        fun redeemOfferClicked()
        fun claimOfferClicked()
        fun shareOfferClicked()
        fun myOffersClicked()
        fun dismissOfferClicked()
        fun invalidOffer()
    }

    /**
     * Runs on every dismissal, including back press or an outside tap, so the host gets the same
     * dismissOfferClicked callback as from the cancel button.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        listener?.dismissOfferClicked()
    }

    override fun onResume() {
        super.onResume()
        // Runs in onResume, when the dialog window exists; the attributes are widened to full
        // width and then assigned back to the window. The !! calls require the fragment to be
        // shown as a dialog.
        val params = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cancel button only notifies the listener and does not dismiss the dialog itself;
        // closing it is left to the host.
        view.findViewById<ImageView>(R.id.offerCancelButton)?.setOnClickListener {
            listener?.dismissOfferClicked()
        }

        // A null offer is reported through invalidOffer, and the buttons are then left with their
        // layout defaults.
        if (offer != null) {
            // Set up title and body
            Timber.d("offer?.text: %s", offer?.text)
            view.findViewById<TextView>(R.id.Special_offer_card_text)?.text = offer?.text
            view.findViewById<TextView>(R.id.offerPlaceText)?.text = offer?.place?.name
            // The same place name is written into two separate views of the layout.
            view.findViewById<TextView>(R.id.Offer_PlaceName)?.text = offer?.place?.name

            updateViews()
        } else {
            listener?.invalidOffer()
        }
    }

    /**
     * The host calls this when the profile's claim or redeem state changes; null reverts to the
     * unclaimed look. Before the view exists, every view lookup is skipped and only the field
     * changes, and onViewCreated applies it later.
     */
    fun updateProfileOffer(activeProfileOffer: ProfileOffer?) {
        this.profileOffer = activeProfileOffer
        updateViews()
    }

    /**
     * setupClaimButton also fills the remaining-quantity and expiry texts, so those refresh with
     * each call.
     */
    private fun updateViews() {
        setupClaimButton()
        setupRedeemButton()
        setupShareButtons()
    }

    private fun setupShareButtons() {
        // The share controls are always white and clickable, whatever the offer state;
        // requireContext throws if this runs while the fragment is detached.
        val color = ContextCompat.getColor(this.requireContext(), R.color.dorsaliaWhite)

        view?.findViewById<TextView>(R.id.offerShareButtonLabel)?.setTextColor(color)
        view?.findViewById<ImageView>(R.id.offerShareButtonImage)?.setColorFilter(color)

        // The button and the ShareBox container both trigger the same callback.
        view?.findViewById<RelativeLayout>(R.id.offerShareButton)?.setOnClickListener {
            listener?.shareOfferClicked()
        }
        view?.findViewById<RelativeLayout>(R.id.ShareBox)?.setOnClickListener {
            listener?.shareOfferClicked()
        }

    }

    private fun isRedeemed(): Boolean {
        // Comparing with true makes a missing record or a null flag count as false.
        return profileOffer?.redeemed == true
    }

    private fun isClaimed(): Boolean {
        return profileOffer?.claimed == true
    }

    private fun isActive(): Boolean {
        return offer?.active == true
    }

    private fun setupRedeemButton() {
        // Three states. Active and not redeemed: white and clickable. Redeemed: grey, labelled
        // USED, with listeners removed even if active. Otherwise, an inactive offer that is not
        // redeemed: grey. For example, redeemed true and active true takes the second branch.
        if (!isRedeemed() && isActive()) {
            view?.findViewById<TextView>(R.id.offerRedeemButtonLabel)?.text = getString(R.string.use_offer)
            view?.findViewById<ImageView>(R.id.offerRedeemButtonImage)?.setImageResource(R.drawable.offer_zero_state_job)
            // The colour step is skipped while detached; inside the block, context is non-null, so
            // requireContext does not throw.
            context?.let {
                val color = ContextCompat.getColor(this.requireContext(), R.color.dorsaliaWhite)
                view?.findViewById<TextView>(R.id.offerRedeemButtonLabel)?.setTextColor(color)
                view?.findViewById<ImageView>(R.id.offerRedeemButtonImage)?.setColorFilter(color)
            }
            view?.findViewById<RelativeLayout>(R.id.offerRedeemButton)?.setOnClickListener {
                listener?.redeemOfferClicked()
            }
            view?.findViewById<RelativeLayout>(R.id.UseBox)?.setOnClickListener {
                listener?.redeemOfferClicked()
            }
        } else if (isRedeemed()) {
            view?.findViewById<TextView>(R.id.offerRedeemButtonLabel)?.text = getString(R.string.redeemed)
            view?.findViewById<TextView>(R.id.use_text)?.text = "USED"
            view?.findViewById<ImageView>(R.id.offerRedeemButtonImage)?.setImageResource(R.drawable.offer_zero_state_job)
            context?.let {
                val color = ContextCompat.getColor(this.requireContext(), R.color.dorsaliaGreyDisabled)
                view?.findViewById<TextView>(R.id.offerRedeemButtonLabel)?.setTextColor(color)
                view?.findViewById<ImageView>(R.id.offerRedeemButtonImage)?.setColorFilter(color)
                view?.findViewById<TextView>(R.id.use_text)?.setTextColor(color)
                view?.findViewById<ImageView>(R.id.UseIcon)?.setColorFilter(color)
            }
            // Passing null removes listeners attached by an earlier enabled pass, because
            // updateViews reruns on the same views.
            view?.findViewById<RelativeLayout>(R.id.offerRedeemButton)?.setOnClickListener(null)
            view?.findViewById<RelativeLayout>(R.id.UseBox)?.setOnClickListener(null)
        } else {
            view?.findViewById<TextView>(R.id.offerRedeemButtonLabel)?.text = getString(R.string.use_offer)
            view?.findViewById<ImageView>(R.id.offerRedeemButtonImage)?.setImageResource(R.drawable.offer_zero_state_job)
            context?.let {
                val color = ContextCompat.getColor(this.requireContext(), R.color.dorsaliaGreyDisabled)
                view?.findViewById<TextView>(R.id.offerRedeemButtonLabel)?.setTextColor(color)
                view?.findViewById<ImageView>(R.id.offerRedeemButtonImage)?.setColorFilter(color)
            }
            view?.findViewById<RelativeLayout>(R.id.offerRedeemButton)?.setOnClickListener(null)
        }
    }

    private fun setupClaimButton() {
        // Active and unclaimed: white, and a tap claims the offer. Any other case, claimed or
        // inactive: grey with the SAVED label, and a tap opens the user's offers through
        // myOffersClicked.
        if (!isClaimed() && isActive()) {
            view?.findViewById<TextView>(R.id.offerClaimButtonLabel)?.text = getString(R.string.claim_offer)
            view?.findViewById<ImageView>(R.id.offerClaimButtonImage)?.setImageResource(R.drawable.claimed)
            context?.let {
                val color = ContextCompat.getColor(this.requireContext(), R.color.dorsaliaWhite)
                view?.findViewById<TextView>(R.id.offerClaimButtonLabel)?.setTextColor(color)
                view?.findViewById<ImageView>(R.id.offerClaimButtonImage)?.setColorFilter(color)
            }
            view?.findViewById<RelativeLayout>(R.id.offerClaimButton)?.setOnClickListener {
                listener?.claimOfferClicked()
            }
            view?.findViewById<RelativeLayout>(R.id.SaveBox)?.setOnClickListener {
                listener?.claimOfferClicked()
            }
        } else {
            context?.let {
                val color = ContextCompat.getColor(this.requireContext(), R.color.dorsaliaGreyDisabled)
                view?.findViewById<TextView>(R.id.offerClaimButtonLabel)?.setTextColor(color)
                view?.findViewById<ImageView>(R.id.offerClaimButtonImage)?.setColorFilter(color)
                view?.findViewById<ImageView>(R.id.SaveIcon)?.setColorFilter(color)
                view?.findViewById<TextView>(R.id.save_text)?.setTextColor(color)

            }
            // Html.fromHtml renders the markup held in the string resource.
            view?.findViewById<TextView>(R.id.offerClaimButtonLabel)?.text = Html.fromHtml(getString(R.string.saved_in_my_offers))
            view?.findViewById<TextView>(R.id.save_text)?.text = "SAVED"
            view?.findViewById<ImageView>(R.id.offerClaimButtonImage)?.setImageResource(R.drawable.claimed)
            view?.findViewById<RelativeLayout>(R.id.offerClaimButton)?.setOnClickListener {
                listener?.myOffersClicked()
            }
            view?.findViewById<RelativeLayout>(R.id.SaveBox)?.setOnClickListener {
                listener?.myOffersClicked()
            }
        }

        // The run block executes only when quantity is null, because the let lambda returns Unit.
        // For example, quantity 5 shows "5 Offers Remain".
        offer?.quantity?.let {
            view?.findViewById<TextView>(R.id.offerCapacity)?.text = String.format("%d Offers Remain", it)
            view?.findViewById<TextView>(R.id.offerCapacity)?.visibility = View.VISIBLE
        }
                ?: run {
                    view?.findViewById<TextView>(R.id.offerCapacity)?.visibility = View.GONE
                }
        offer?.activeEnd?.let { date ->
            val df = SimpleDateFormat("MM/dd/yy")
            view?.findViewById<TextView>(R.id.offerExpirationDate)?.text = String.format("Expires %s", df.format(date))
            view?.findViewById<TextView>(R.id.offerExpirationDate)?.visibility = View.VISIBLE
            // The date follows the layout's "Valid until" label (set anew, as updateViews reruns),
            // and the !! throws if that view is missing from the layout.
            view?.findViewById<TextView>(R.id.Special_offer_card_text2)!!.text = getString(R.string.fragment_offer_valid_until) + String.format("%s", df.format(date))
        }
                ?: run {
                    // When activeEnd is null, only the expiry line is hidden;
                    // Special_offer_card_text2 keeps whatever text it already had.
                    view?.findViewById<TextView>(R.id.offerExpirationDate)?.visibility = View.GONE
                }

    }

}
