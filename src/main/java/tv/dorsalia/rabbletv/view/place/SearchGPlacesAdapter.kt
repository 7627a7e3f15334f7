/*
 * Shows Google Places autocomplete predictions in a RecyclerView and reports the place ID of a
 * tapped row to a listener. A query starts through search(), which also records the text to
 * highlight, or through the Filterable path. Both paths go to queryPredictions, which fires an
 * asynchronous GeoDataClient request and returns at once. On success the completion listener
 * refills the shared predictions list in place and notifies the adapter, so binding reads whatever
 * the last successful response left there.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnCompleteListener

import timber.log.Timber

import tv.dorsalia.rabbletv.R

class SearchGPlacesAdapter(
        private val context: Context,
        private val geoDataClient: GeoDataClient,
        private val bounds: LatLngBounds?,
        private val placeFilter: AutocompleteFilter?,
        private val listener: GPlaceAdapterListener
) : RecyclerView.Adapter<SearchGPlacesAdapter.GPlaceViewHolder>(), Filterable {

    /**
     * Stays null until the first successful response; after that the same list is cleared and
     * refilled, never replaced.
     */
    private var predictions: ArrayList<PlaceAutocomplete>? = null
    /**
     * Read in onBindViewHolder for case-insensitive highlighting; an empty value turns
     * highlighting off.
     */
    var searchText = ""

    /**
     * The getter builds a new Filter object on each access, so every getFilter call hands back a
     * fresh instance.
     */
    private val autocompleteFilter: Filter
        get() = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                constraint?.let {
                    // queryPredictions always returns null, so nothing is published here and the
                    // shown list is left alone. The real rows arrive later in the completion listener.
                    val predictions = queryPredictions(constraint)
                    if (predictions != null) {
                        results.values = predictions
                        results.count = predictions.size
                    }
                }
                return results
            }

            // Rows only refresh here when performFiltering put a non-empty list into the results.
            override fun publishResults(constraint: CharSequence, results: FilterResults?) {
                results?.let {
                    if (results.count > 0) {
                        notifyDataSetChanged()
                    }
                }
            }
        }

    override fun getFilter(): Filter {
        return autocompleteFilter
    }

    /**
     * The text is stored before the request so that rows bound after the response highlight
     * against it. The returned list is ignored because the rows arrive through the completion
     * listener.
     */
    fun search(s: String) {
        searchText = s
        queryPredictions(s)
    }

    private fun queryPredictions(query: CharSequence): ArrayList<PlaceAutocomplete>? {
        Timber.i("Starting autocomplete query for: $query")

        // bounds and placeFilter are passed through unchanged and may be null. The listeners run
        // after this method has already returned.
        geoDataClient.getAutocompletePredictions(query.toString(), bounds, placeFilter)
                .addOnCompleteListener(OnCompleteListener<AutocompletePredictionBufferResponse> { task ->
                    if (task.isSuccessful) {

                        val filterData = task.result

                        val iterator = filterData!!.iterator()
                        if (predictions == null) {
                            predictions = ArrayList<PlaceAutocomplete>(task.result!!.count)
                        } else {
                            predictions!!.clear()
                        }
                        while (iterator.hasNext()) {
                            // freeze() copies the prediction out of the response buffer, so the
                            // texts kept in the list stay usable.
                            val prediction = iterator.next().freeze()

                            predictions!!.add(PlaceAutocomplete(
                                    prediction.placeId,
                                    prediction.getPrimaryText(null),
                                    prediction.getSecondaryText(null)
                            ))
                        }
                        // The rows changed in place, so the view hears of it before its next layout.
                        notifyDataSetChanged()

                        //refresh the list after a short delay
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                notifyDataSetChanged()
                            }
                        }, 100)

                    } else {
                        // A task that completes without success shows this toast, and the failure
                        // listener below shows the same text.
                        Toast.makeText(context, "Error contacting API", Toast.LENGTH_SHORT).show()
                    }
                })
                .addOnFailureListener {
                    Toast.makeText(context, "Error contacting API", Toast.LENGTH_SHORT).show()
                }

        return null
    }

    inner class PlaceAutocomplete(
            var placeId: String?,
            var primaryText: CharSequence,
            var secondaryText: CharSequence
    )

    class GPlaceViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var primaryText: TextView = itemView.findViewById(R.id.gplacePrimaryText)
    }

    override fun getItemCount(): Int {
        return if (predictions != null) predictions!!.size else 0
    }

    override fun onBindViewHolder(placeHolder: GPlaceViewHolder, position: Int) {
        // position is always below getItemCount, so predictions is non-null whenever a row is
        // bound.
        val item = predictions!![position]

        val primaryText = item.primaryText.toString().toLowerCase()
        if (!searchText.isEmpty() && primaryText.contains(searchText, true)) {
            // The indices come from the lower-cased primary text, which opens the formatted
            // string, so they line up with that part of it. For primary text Main Street and
            // searchText str, startPos is 5 and endPos is 8, which colors Str.
            val startPos = primaryText.indexOf(searchText.toLowerCase(), 0)
            val endPos = startPos + searchText.length

            var primaryText = item.primaryText.toString()
            val secondaryText = item.secondaryText.toString()

            val spannable = Spannable.Factory.getInstance()
                    .newSpannable(String.format("%s, %s", primaryText, secondaryText.replace(", USA", "")))
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.dorsaliaYellow)),
                    startPos,
                    endPos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            placeHolder.primaryText.setText(spannable, TextView.BufferType.SPANNABLE)
        } else {
            placeHolder.primaryText.text = item.primaryText
        }


        // The place ID is kept in the row view's tag and read back at click time, so a recycled
        // row reports the ID it was last bound to.
        placeHolder.itemView.tag = item.placeId
        placeHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onPlaceResultClicked(placeHolder.itemView.tag as String?)
            }
        })
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GPlaceViewHolder {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_gplace, viewGroup, false)
        return GPlaceViewHolder(view)
    }

    interface GPlaceAdapterListener {
        fun onPlaceResultClicked(placeId: String?)
    }
}
