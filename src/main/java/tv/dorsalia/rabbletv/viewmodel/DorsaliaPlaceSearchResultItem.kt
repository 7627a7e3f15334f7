/*
 * Binds one place search result row: tapping the row hands its Place to the fragment's listener,
 * and the part of the place name that matches the typed search text is coloured yellow. bind does
 * all the work each time the holder is reused, and a null place leaves the row's old listener and
 * text as they were.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.onboarding.SearchPlaceFragment

class DorsaliaPlaceSearchResultItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val resultText: TextView = itemView.findViewById(R.id.dorsaliaPlaceSearchResultItemText)

    /**
     * Keeps the Place given at bind time, so each row reports its own place even though
     * RecyclerView reuses holders.
     */
    internal class DorsaliaPlaceClickListener(private val listener: SearchPlaceFragment.SearchPlaceFragmentListener,
                                            private val place: Place) : View.OnClickListener {
        override fun onClick(v: View) {
            listener.onPlaceClicked(place)
        }
    }

    /**
     * txt is the current query. An empty query, or a name that doesn't contain it, shows the name
     * with no highlight.
     */
    fun bind(place: Place?, listener: SearchPlaceFragment.SearchPlaceFragmentListener, txt: String) {
        if (place != null) {
            itemView.setOnClickListener(DorsaliaPlaceClickListener(listener, place))

            val placeName = place.name?.toLowerCase()
            // Both sides are lowercased, so indexOf finds the same match that contains found. For
            // "ale" in "Dorsalia Alehouse", start is 7 and end is 10.
            if (txt.isNotEmpty() && placeName != null && placeName.contains(txt, ignoreCase = true)) {
                // Ok, we have something to parse and test
                val lowerCaseText = txt.toLowerCase()
                val start = placeName.indexOf(lowerCaseText)
                val end = start + txt.length

                Timber.d("Setting spannable color text: %d, %d", start, end)

                // Build our spannable
                val spann = Spannable.Factory.getInstance().newSpannable(place.name!!)
                val color = ContextCompat.getColor(itemView.context, R.color.dorsaliaYellow)

                // The span covers characters start to end-1, so for "ale" it colours "Ale".
                // EXCLUSIVE_EXCLUSIVE stops the span from growing when text is inserted at its
                // edges.
                spann.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // BufferType.SPANNABLE keeps the span on the TextView so the colour is drawn.
                resultText.setText(spann, TextView.BufferType.SPANNABLE)
            } else {
                // Setting a plain String also drops any highlight span left on this reused holder
                // by an earlier bind.
                resultText.text = place.name
            }
        }

    }
}
