/*
 * Shows a full-screen dialog where the user types a query and picks a Google Places autocomplete
 * suggestion, which is handed to the hosting activity. newInstance packs the search type and
 * optional coordinates into the fragment arguments, and onCreate reads them back. onViewCreated
 * then builds the GeoDataClient, a city or establishment filter and optional bounds, and wires
 * them into SearchGPlacesAdapter, which the text field feeds as the user types. When the adapter
 * reports a click, onPlaceResultClicked fetches the place by id, wraps it in Place and calls one
 * of three listener callbacks chosen by searchType. The host activity must implement
 * SearchGPlacesListener, or onAttach throws.
 */
package tv.dorsalia.rabbletv.view.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.PlaceBufferResponse
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import kotlinx.android.synthetic.main.fragment_search_gplaces.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.place.SearchGPlacesAdapter

class SearchGPlacesDialogFragment: DialogFragment()
    , SearchGPlacesAdapter.GPlaceAdapterListener
    , GoogleApiClient.OnConnectionFailedListener {

  // Set in onAttach and cleared in onDetach; every call goes through ?., so events after detach
  // reach no one.
  private var listener: SearchGPlacesListener? = null

  lateinit var searchAdapter: SearchGPlacesAdapter
  // Assigned in onViewCreated and used later by onPlaceResultClicked, so a click can only come
  // after the view is built.
  lateinit var geoDataClient: GeoDataClient

  lateinit var searchType: GPlaceSearchType
  // After onCreate these hold -1.0 when the arguments had no coordinates; onViewCreated treats
  // null or -1.0 as no location.
  var searchLat: Double? = null
  var searchLng: Double? = null

  interface SearchGPlacesListener {
    fun onCityResultClicked(city: Place)
    fun onPlaceResultForCustomerClicked(place: Place)
    fun onPlaceResultForBusinessClicked(place: Place)
    fun onCloseSearchGPlaces()
    fun onUseMyLocationClicked()
  }

  // Values travel through the arguments Bundle by name (written with name, read with valueOf), so
  // renaming a constant changes the stored string.
  enum class GPlaceSearchType(type: String) {
    CITY("CITY"),
    PLACE_CUSTOMER("PLACE_CUSTOMER"),
    PLACE_BUSINESS("PLACE_BUSINESS")
  }

  companion object {
    val ARG_SEARCH_TYPE = "ARG_SEARCH_TYPE"
    val ARG_SEARCH_LAT = "ARG_SEARCH_LAT"
    val ARG_SEARCH_LNG = "ARG_SEARCH_LNG"

    fun newInstance(searchType: GPlaceSearchType, lat: Double?, lng: Double?): SearchGPlacesDialogFragment {
      val fragment = SearchGPlacesDialogFragment()
      val args = Bundle()
      args.putString(ARG_SEARCH_TYPE, searchType.name)

      // A coordinate is stored only when both are non-null; lat = 40.7 with lng = null stores
      // neither, and the search then runs without bounds.
      lat?.let { nonNullLat ->
        lng?.let { nonNullLng ->
          args.putDouble(ARG_SEARCH_LAT, nonNullLat)
          args.putDouble(ARG_SEARCH_LNG, nonNullLng)
        }
      }

      fragment.arguments = args
      return fragment
    }
  }

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // The host activity arrives here as the context and doubles as the callback target.
    if (context is SearchGPlacesListener) {
      listener = context
    } else {
      throw RuntimeException("${context!!} must implement SearchGPlacesListener")
    }
  }

  override fun onConnectionFailed(result: ConnectionResult) {
    Timber.d("Google API Connection failed.")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (arguments != null) {
      // A missing type falls back to CITY; a string that matches no constant makes valueOf throw.
      val type:String = arguments!!.getString(ARG_SEARCH_TYPE, GPlaceSearchType.CITY.name)
      searchType = GPlaceSearchType.valueOf(type)

      // -1.0 is the marker for no coordinate that onViewCreated checks; a real coordinate of
      // exactly -1.0 is therefore read as missing.
      searchLat = arguments!!.getDouble(ARG_SEARCH_LAT, -1.0)
      searchLng = arguments!!.getDouble(ARG_SEARCH_LNG, -1.0)
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // The dialog only supplies a titleless white full-screen window; the visible content comes
    // from onCreateView.
    val placeholderLayout = RelativeLayout(activity)
    placeholderLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(placeholderLayout)

    dialog.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))

    //the window is then sized appropriately
    dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_search_gplaces, container, true)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDetach() {
    super.onDetach()
    // Async results, such as a getPlaceById success that arrives after the dialog closes, then
    // find no listener to call.
    listener = null
  }


  ///////////////////////////////////////////////////////////////////////////
  // SearchGPlacesAdapter.GPlaceAdapterListener
  ///////////////////////////////////////////////////////////////////////////
  override fun onPlaceResultClicked(placeId: String?) {
    // A null id is ignored without feedback.
    placeId?.let {
      geoDataClient.getPlaceById(placeId)
          .addOnSuccessListener(object: OnSuccessListener<PlaceBufferResponse> {
            override fun onSuccess(result: PlaceBufferResponse?) {
              result?.let { places ->
                if (places.count > 0) {
                  val gplace = places.get(0)
                  val place = Place(gplace)

                  // CITY goes to onCityResultClicked, PLACE_CUSTOMER to
                  // onPlaceResultForCustomerClicked and PLACE_BUSINESS to
                  // onPlaceResultForBusinessClicked.
                  when (searchType) {
                    GPlaceSearchType.CITY -> listener?.onCityResultClicked(place)
                    GPlaceSearchType.PLACE_CUSTOMER -> listener?.onPlaceResultForCustomerClicked(place)
                    GPlaceSearchType.PLACE_BUSINESS -> listener?.onPlaceResultForBusinessClicked(place)
                  }
                }
              }
            }
          })
          .addOnFailureListener(object: OnFailureListener {
            override fun onFailure(e: java.lang.Exception) {
              // Any failure of the lookup, not only a network one, shows this toast.
              Toast.makeText(activity, "There was an error finding this place. Check your network..", Toast.LENGTH_SHORT).show()
            }
          })
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // LifeCycle
  ///////////////////////////////////////////////////////////////////////////
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    placeSearchClose
        .setOnClickListener(object: View.OnClickListener{
          override fun onClick(v: View?) {
            listener?.onCloseSearchGPlaces()
          }
        })

    activity?.let {
      // Everything from here to the end of this block runs only while an activity is present;
      // without one no client, adapter or text watcher is set up.
      geoDataClient = Places.getGeoDataClient(it, null)

      // Both place search types look for establishments; CITY looks for cities.
      val filter: AutocompleteFilter = when (searchType) {
        GPlaceSearchType.PLACE_CUSTOMER,
        GPlaceSearchType.PLACE_BUSINESS -> AutocompleteFilter.Builder()
            .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT)
            .build()

        else -> AutocompleteFilter.Builder()
            .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
            .build()
      }

      placeSearchSearchText.hint = when (searchType) {
        GPlaceSearchType.PLACE_CUSTOMER,
        GPlaceSearchType.PLACE_BUSINESS -> "Search by bar name"
        else -> "Enter a city"
      }
      placesResultLabel.text = when (searchType) {
        GPlaceSearchType.PLACE_CUSTOMER,
        GPlaceSearchType.PLACE_BUSINESS -> "Places Nearby"
        else -> "Cities"
      }

      placeSearchUseMyLocation?.let {
        // The use-my-location button is shown only for city searches.
        it.visibility = when (searchType) {
          GPlaceSearchType.PLACE_CUSTOMER,
          GPlaceSearchType.PLACE_BUSINESS -> View.GONE

          else -> View.VISIBLE
        }
      }

      placeSearchUseMyLocation
          .setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
              listener?.onUseMyLocationClicked()
            }
          })

      var bounds: LatLngBounds? = null
      // Bounds are built only when both coordinates are real; a single included point gives a box
      // whose two corners are that same point, e.g. (51.5, -0.1) for both.
      if (searchLat != null && searchLat != -1.0
          && searchLng != null && searchLng != -1.0) {
        bounds = LatLngBounds.Builder()
            .include(LatLng(searchLat!!, searchLng!!))
            .build()
      }
      searchAdapter = SearchGPlacesAdapter(
          activity as Context,
          geoDataClient,
          bounds,
          filter,
          this)

      // The list is vertical and not reversed.
      placeSearchResults?.let {
        it.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
      }

      placeSearchResults?.let {
        it.adapter = searchAdapter
      }

      placeSearchSearchText?.let {
        it.addTextChangedListener(object : TextWatcher {
          override fun afterTextChanged(s: Editable) {
          }

          override fun beforeTextChanged(s: CharSequence, start: Int,
                                         count: Int, after: Int) {
          }

          override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Only non-empty text reaches the adapter; clearing the field just hides the label and
            // does not ask the adapter to drop its current results.
            if (s.isNotEmpty()) {
              searchAdapter.search(s.toString())
            } else {
              placesResultLabel?.let {
                it.visibility = View.GONE
              }
            }
          }
        })
      }

      // Only onChanged is overridden, so the label follows the item count only when the adapter
      // sends a full data-set change.
      searchAdapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
          super.onChanged()
          placesResultLabel?.let {
            it.visibility = if (searchAdapter.itemCount > 0) View.VISIBLE else View.GONE
          }
        }
      })
    }

    placeSearchSearchText?.let {
      it.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        placeSearchSearchText.post(object : Runnable {
          override fun run() {
            var imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE)
            if (imm != null) {
              (imm as InputMethodManager).showSoftInput(placeSearchSearchText,
                  InputMethodManager.SHOW_IMPLICIT)
            }
          }
        })
      }
    }

    // Requesting focus fires the listener above, so the keyboard opens as soon as the dialog
    // shows.
    placeSearchSearchText.requestFocus()
  }
}
