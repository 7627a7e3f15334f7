/*
 * Lets the user pick a city during onboarding and hands it to the host activity as a Location. In
 * onViewCreated the fragment creates the GeoDataClient, then the autocomplete adapter, and wires a
 * TextWatcher that sends typed text to the adapter. When the user taps a result, the adapter calls
 * onPlaceResultClicked. That method looks the id up with getPlaceById and passes the first place
 * to citySelected, which fills the field, hides the search views and notifies the listener. The
 * placeSelected flag is shared by citySelected and the TextWatcher, so writing the chosen name
 * into the field does not start another search.
 */
package tv.dorsalia.rabbletv.view.onboarding

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.Places

import kotlinx.android.synthetic.main.fragment_obfragment_city.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.place.SearchGPlacesAdapter

class OBFragmentCity : Fragment(), SearchGPlacesAdapter.GPlaceAdapterListener {

    companion object {
        @JvmStatic
        fun newInstance(): OBFragmentCity {
            return OBFragmentCity()
        }
    }

    private lateinit var searchAdapter: SearchGPlacesAdapter

    private lateinit var geoDataClient: GeoDataClient

    /**
     * Host activity, set in onAttach and cleared in onDetach; every caller checks it for null
     * because callbacks can arrive while the fragment is detached.
     */
    internal var listener: OBFragmentCityListener? = null

    /**
     * Built from the chosen place in citySelected and reset to null by every text edit, so it only
     * reflects a result the user actually picked.
     */
    private var selectedLocation: Location? = null
    /**
     * Set just before citySelected writes the city name into the field; the TextWatcher's next
     * call clears it instead of searching, so that one programmatic edit is skipped.
     */
    internal var placeSelected: Boolean = false

    interface OBFragmentCityListener {
        fun onCitySelected(location: Location)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that does not implement OBFragmentCityListener throws here, so this fragment
        // can only be attached to an activity that handles city selection.
        if (context is OBFragmentCityListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OBFragmentCityListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_obfragment_city, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Called by SearchGPlacesAdapter when a result is tapped. A null id does nothing. On success,
     * only the first place in the buffer is used, and a null or empty buffer is ignored. On
     * failure, a short toast is shown instead.
     */
    override fun onPlaceResultClicked(placeId: String?) {
        Timber.d("onPlaceResultClicked: %s", placeId)
        if (placeId != null) {
            Timber.d("getPlaceById: %s", placeId)
            val placeResult = geoDataClient.getPlaceById(placeId)
            placeResult.addOnSuccessListener { places ->
                if (places != null && places.count > 0) {
                    Timber.d("got city")
                    citySelected(Place(places.get(0)))
                }
            }
            placeResult.addOnFailureListener {
                Toast.makeText(activity, "There was an error finding this place. Check your network..", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun citySelected(place: Place?) {
        if (place != null) {
            Timber.d("citySelected: %s", place.name)
            placeSelected = true
            obCityEditText?.setText(place.name)

            // The Location's provider string is the city name; if the place has no coordinates,
            // latitude and longitude stay at Location's default of 0.0.
            selectedLocation = Location(place.name)
            if (place.coordinates != null) {
                selectedLocation!!.latitude = place.coordinates!!.geo.latitude
                selectedLocation!!.longitude = place.coordinates!!.geo.longitude
            }

            // The input and result list are hidden and a loading view is shown while the host acts
            // on the selection.
            obCityEditText?.visibility = View.GONE
            obCityResults?.visibility = View.GONE
            obCityLoading?.visibility = View.VISIBLE
            obCityLoading?.isEnabled = true

            if (listener != null) listener!!.onCitySelected(selectedLocation!!)

            val b = Bundle()
            b.putString("place_id", place.id)
            b.putString("place_name", place.name)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) { geoDataClient = Places.getGeoDataClient(activity!!, null) }

        obCityEditText?.setOnClickListener {
            obCityImage?.visibility = View.GONE
            obCityTitle?.visibility = View.GONE
            obCityText?.visibility = View.GONE
        }

        obCityEditText?.isSelected = false

        // Restricts autocomplete predictions to cities, so results such as streets or businesses
        // are not offered.
        val filterCities = AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build()

        obCityResults?.adapter = null
        searchAdapter = SearchGPlacesAdapter(activity as Context, geoDataClient, null, filterCities, this)
        obCityResults?.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        obCityResults?.adapter = searchAdapter
        obCityEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Example: tapping a result makes citySelected set the flag and call setText, which
            // lands here; the flag is reset and no search runs. The user's next keystroke then
            // searches again. Empty text never triggers a search.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                selectedLocation = null
                if (placeSelected) {
                    placeSelected = false
                } else {
                    if (s.length > 0) {
                        searchAdapter.search(s.toString())
                    }
                }
            }
        })
    }
}
