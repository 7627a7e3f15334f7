// Stand-in for the old Places API's GeoDataClient (not served): answers from a built-in list of
// cities and from the places the stand-in server holds (stubs/firestore-seed.json). Autocomplete
// matches the query anywhere in "City, ST, USA" or in a place's name and vicinity (names starting
// with it first, then the nearest to the bounds' centre), the cities for a filter that allows
// cities, the places for one that allows establishments. There are no photos.
package com.google.android.gms.location.places

import android.content.Context
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.MemoryStore

object Places {
    /**
     * Both arguments are ignored and each call makes a new client; the Places API builds its
     * client from them.
     */
    @JvmStatic
    fun getGeoDataClient(context: Context, options: Any?) = GeoDataClient()
}

class GeoDataClient internal constructor() {

    fun getAutocompletePredictions(query: String, bounds: LatLngBounds?, filter: AutocompleteFilter?): Task<AutocompletePredictionBufferResponse> {
        val type = filter?.typeFilter ?: 0
        val candidates = (if (type == 0 || type == AutocompleteFilter.TYPE_FILTER_CITIES) CITIES else emptyList()) +
                (if (type == 0 || type == AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT) serverPlaces() else emptyList())
        val sorted = candidates.filter { it.name.contains(query.trim(), true) || it.address.contains(query.trim(), true) }.sortedWith(compareBy({ !it.name.startsWith(query.trim(), true) }, { bounds?.let { b -> distance(b.center, it.latLng) } ?: 0f }))
        return Tasks.forResult(AutocompletePredictionBufferResponse(sorted.map { AutocompletePrediction(it.id, it.name, it.address.removePrefix("${it.name}, ")) }))
    }

    fun getPlaceById(vararg placeIds: String): Task<PlaceBufferResponse> =
            Tasks.forResult(PlaceBufferResponse(placeIds.mapNotNull { id -> (CITIES + serverPlaces()).find { it.id == id } }))

    fun getPlacePhotos(placeId: String): Task<PlacePhotoMetadataResponse> =
            Tasks.forResult(PlacePhotoMetadataResponse(PlacePhotoMetadataBuffer(emptyList())))

    fun getPhoto(photoMetadata: PlacePhotoMetadata): Task<PlacePhotoResponse> =
            Tasks.forException(IllegalArgumentException("No such photo"))

    /** The places documents of the stand-in server, as Places API places. */
    private fun serverPlaces(): List<Place> {
        FirebaseFirestore.getInstance() // loads the seed
        return MemoryStore.children("places").mapNotNull { row ->
            val geo = MemoryStore.lookup(row.data, "coordinates.geo") as? GeoPoint ?: return@mapNotNull null
            Place(row.path.substringAfter('/'), row.data["name"].toString(), "${row.data["name"]}, ${row.data["vicinity"]}", LatLng(geo.latitude, geo.longitude))
        }
    }

    private fun distance(a: LatLng, b: LatLng) =
            FloatArray(1).also { Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, it) }[0]

    private companion object {
        val CITIES = listOf(
                Place("city_chicago_il", "Chicago", "Chicago, IL, USA", LatLng(41.8781, -87.6298)),
                Place("city_evanston_il", "Evanston", "Evanston, IL, USA", LatLng(42.0451, -87.6877)),
                Place("city_naperville_il", "Naperville", "Naperville, IL, USA", LatLng(41.7508, -88.1535)),
                Place("city_milwaukee_wi", "Milwaukee", "Milwaukee, WI, USA", LatLng(43.0389, -87.9065)),
                Place("city_green_bay_wi", "Green Bay", "Green Bay, WI, USA", LatLng(44.5133, -88.0133)),
                Place("city_madison_wi", "Madison", "Madison, WI, USA", LatLng(43.0731, -89.4012)),
                Place("city_minneapolis_mn", "Minneapolis", "Minneapolis, MN, USA", LatLng(44.9778, -93.2650)),
                Place("city_detroit_mi", "Detroit", "Detroit, MI, USA", LatLng(42.3314, -83.0458)),
                Place("city_indianapolis_in", "Indianapolis", "Indianapolis, IN, USA", LatLng(39.7684, -86.1581)),
                Place("city_new_york_ny", "New York", "New York, NY, USA", LatLng(40.7128, -74.0060)),
                Place("city_boston_ma", "Boston", "Boston, MA, USA", LatLng(42.3601, -71.0589)),
                Place("city_dallas_tx", "Dallas", "Dallas, TX, USA", LatLng(32.7767, -96.7970)),
                Place("city_denver_co", "Denver", "Denver, CO, USA", LatLng(39.7392, -104.9903)),
                Place("city_los_angeles_ca", "Los Angeles", "Los Angeles, CA, USA", LatLng(34.0522, -118.2437)),
                Place("city_seattle_wa", "Seattle", "Seattle, WA, USA", LatLng(47.6062, -122.3321)))
    }
}
