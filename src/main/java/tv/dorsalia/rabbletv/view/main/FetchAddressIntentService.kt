/*
 * Looks up a street address for a Location and turns it into a short "locality, state code"
 * string, sent back through a ResultReceiver. onHandleIntent reads the receiver and the location
 * from the intent's extras and asks Geocoder for at most one address. It then passes that address
 * to StateNameAbbreviator, which tries a fixed name-to-code table first and falls back to scanning
 * the address lines for a two-letter code. The outcome is sent with SUCCESS_RESULT or
 * FAILURE_RESULT, and the text is stored under RESULT_DATA_KEY.
 */
package tv.dorsalia.rabbletv.view.main

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import android.util.Log
import timber.log.Timber
import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

class FetchAddressIntentService : IntentService {
    /**
     * Overwritten from the RECEIVER extra at the start of every onHandleIntent call, before any
     * delivery. When no receiver was supplied it stays null, and results are logged but not sent.
     */
    protected var mReceiver: ResultReceiver? = null

    /**
     * Android creates services through a no-argument constructor. This one passes a fixed name to
     * IntentService, which uses it for its worker thread.
     */
    constructor() : this("FetchAddressIntentService") {}

    constructor(name: String?) : super(name) {}

    /**
     * The receiver must read the text with the same RESULT_DATA_KEY used here.
     */
    private fun deliverResultToReceiver(resultCode: Int, message: String) {
        val bundle = Bundle()
        bundle.putString(Constants.RESULT_DATA_KEY, message)
        Timber.d("deliverResultToReceiver: %s", message)
        if (mReceiver != null) mReceiver!!.send(resultCode, bundle)
    }

    /**
     * Each onHandleIntent call makes a new instance, so the lookup table is rebuilt for every
     * address handled.
     */
    class StateNameAbbreviator {
        private val tag = "StateNameAbbreviator"

        /**
         * Joins every non-null address line, each with a leading space, and returns the last
         * standalone two-capital-letter token. For "123 Main St", "Springfield, IL 62701", "USA"
         * the scan sees " 123 Main St Springfield, IL 62701 USA" and returns "IL". Returns null
         * when the address has no lines or no token matches.
         */
        private fun parseStateCode(address: Address?): String? {
            var stateCode: String? = null
            if (address != null && address.maxAddressLineIndex >= 0) {
                var addressString = ""
                val lastIndex = address.maxAddressLineIndex
                for (i in 0..lastIndex) {
                    if (address.getAddressLine(i) != null) addressString += " " + address.getAddressLine(i)
                }
                Log.d(tag, "Full address: $addressString")
                // The lookarounds reject letters or digits on either side, so "USA", "IL62701" and
                // lowercase pairs never match.
                val sPattern = Pattern.compile("(?<![A-Za-z0-9])([A-Z]{2})(?![A-Za-z0-9])")
                val m = sPattern.matcher(addressString)
                // Each match overwrites the previous one, so the token nearest the end of the text
                // wins.
                while (m.find()) {
                    stateCode = m.group().trim()
                }
                Log.d(tag, "Parsed statecode: $stateCode")
            }
            return stateCode
        }

        /**
         * Stays null until the first getStateAbbreviation call on this instance fills it.
         */
        private var abbreviations: MutableMap<String, String>? = null
        /**
         * Returns null only for a null address. Lookup is exact and case-sensitive: adminArea
         * "Illinois" gives "IL". A null adminArea, a different spelling or casing, or a name
         * missing from the table ends in parseStateCode instead.
         */
        fun getStateAbbreviation(address: Address?): String? {
            if (address == null) return null
            if (abbreviations == null) {
                abbreviations = HashMap()
                abbreviations!!["Alabama"] = "AL"
                abbreviations!!["Alaska"] = "AK"
                abbreviations!!["Alberta"] = "AB"
                abbreviations!!["American Samoa"] = "AS"
                abbreviations!!["Arizona"] = "AZ"
                abbreviations!!["Arkansas"] = "AR"
                abbreviations!!["Armed Forces (AE)"] = "AE"
                abbreviations!!["Armed Forces Americas"] = "AA"
                abbreviations!!["Armed Forces Pacific"] = "AP"
                abbreviations!!["British Columbia"] = "BC"
                abbreviations!!["California"] = "CA"
                abbreviations!!["Colorado"] = "CO"
                abbreviations!!["Connecticut"] = "CT"
                abbreviations!!["Delaware"] = "DE"
                abbreviations!!["District Of Columbia"] = "DC"
                abbreviations!!["Florida"] = "FL"
                abbreviations!!["Georgia"] = "GA"
                abbreviations!!["Guam"] = "GU"
                abbreviations!!["Hawaii"] = "HI"
                abbreviations!!["Idaho"] = "ID"
                abbreviations!!["Illinois"] = "IL"
                abbreviations!!["Indiana"] = "IN"
                abbreviations!!["Iowa"] = "IA"
                abbreviations!!["Kansas"] = "KS"
                abbreviations!!["Kentucky"] = "KY"
                abbreviations!!["Louisiana"] = "LA"
                abbreviations!!["Maine"] = "ME"
                abbreviations!!["Manitoba"] = "MB"
                abbreviations!!["Maryland"] = "MD"
                abbreviations!!["Massachusetts"] = "MA"
                abbreviations!!["Michigan"] = "MI"
                abbreviations!!["Minnesota"] = "MN"
                abbreviations!!["Mississippi"] = "MS"
                abbreviations!!["Missouri"] = "MO"
                abbreviations!!["Montana"] = "MT"
                abbreviations!!["Nebraska"] = "NE"
                abbreviations!!["Nevada"] = "NV"
                abbreviations!!["New Brunswick"] = "NB"
                abbreviations!!["New Hampshire"] = "NH"
                abbreviations!!["New Jersey"] = "NJ"
                abbreviations!!["New Mexico"] = "NM"
                abbreviations!!["New York"] = "NY"
                abbreviations!!["Newfoundland"] = "NF"
                abbreviations!!["North Carolina"] = "NC"
                abbreviations!!["North Dakota"] = "ND"
                abbreviations!!["Northwest Territories"] = "NT"
                abbreviations!!["Nova Scotia"] = "NS"
                abbreviations!!["Nunavut"] = "NU"
                abbreviations!!["Ohio"] = "OH"
                abbreviations!!["Oklahoma"] = "OK"
                abbreviations!!["Ontario"] = "ON"
                abbreviations!!["Oregon"] = "OR"
                abbreviations!!["Pennsylvania"] = "PA"
                abbreviations!!["Prince Edward Island"] = "PE"
                abbreviations!!["Puerto Rico"] = "PR"
                abbreviations!!["Quebec"] = "PQ"
                abbreviations!!["Rhode Island"] = "RI"
                abbreviations!!["Saskatchewan"] = "SK"
                abbreviations!!["South Carolina"] = "SC"
                abbreviations!!["South Dakota"] = "SD"
                abbreviations!!["Tennessee"] = "TN"
                abbreviations!!["Texas"] = "TX"
                abbreviations!!["Utah"] = "UT"
                abbreviations!!["Vermont"] = "VT"
                abbreviations!!["Virgin Islands"] = "VI"
                abbreviations!!["Virginia"] = "VA"
                abbreviations!!["Washington"] = "WA"
                abbreviations!!["West Virginia"] = "WV"
                abbreviations!!["Wisconsin"] = "WI"
                abbreviations!!["Wyoming"] = "WY"
                abbreviations!!["Yukon Territory"] = "YT"
            }

            // try to match the admin area to the abbreviation table
            val result = abbreviations!![address.adminArea]

            // otherwise try to extract the state abbreviation from the address text
            return result ?: parseStateCode(address)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        var errorMessage: String = ""
        mReceiver = intent?.getParcelableExtra(Constants.RECEIVER)
        var addresses: List<Address>? = null
        // Uses the device locale, so adminArea may come back in a language whose names are not
        // keys in the table, leaving only the regex fallback.
        val geocoder = Geocoder(this, Locale.getDefault())
        // Without a location extra no lookup is made, addresses stays null and the failure branch
        // runs.
        val location = intent?.getParcelableExtra<Location>(Constants.LOCATION_DATA_EXTRA)
        if (location != null) {
            try {
                // This call blocks. onHandleIntent runs on IntentService's worker thread, so the
                // main thread is not held. Only one result is requested.
                addresses = geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1)
            } catch (ioException: IOException) {
                // Both catch blocks only log, so addresses stays null and control reaches the
                // failure branch below.
                Timber.e(errorMessage, ioException)
            } catch (illegalArgumentException: IllegalArgumentException) {
                Timber.e(errorMessage + ". Latitude = " + location.latitude
                        + ", Longitude = " +
                        location.longitude, illegalArgumentException)
            }
        }
        // A null or empty result list is reported with FAILURE_RESULT.
        if (addresses == null || addresses!!.isEmpty()) {
            if (errorMessage.isEmpty()) {
                errorMessage = ""
                Timber.e(errorMessage)
            }
            deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage)
        } else {
            // Either locality or stateName may be null. If both are, the result is still
            // SUCCESS_RESULT, with nothing joined.
            val address = addresses!![0]
            val stateName: String?
            stateName = StateNameAbbreviator().getStateAbbreviation(address)
            val addressFragments = ArrayList<String?>()
            addressFragments.add(address.locality)
            addressFragments.add(stateName)
            // Locality and state are joined as "Springfield, IL"; a missing part is left out.
            deliverResultToReceiver(Constants.SUCCESS_RESULT, TextUtils.join(", ", addressFragments.filterNotNull()))
        }
    }

    /**
     * The keys are prefixed with PACKAGE_NAME so the extras do not collide with others. Callers
     * must use these same constants to put the receiver and location into the intent and to read
     * the result back.
     */
    object Constants {
        val SUCCESS_RESULT = 0
        val FAILURE_RESULT = 1
        val PACKAGE_NAME = "tv.dorsalia.rabbletv.view.main.FetchAddressIntentService"
        val RECEIVER = "$PACKAGE_NAME.RECEIVER"
        val RESULT_DATA_KEY = "$PACKAGE_NAME.RESULT_DATA_KEY"
        val LOCATION_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_DATA_EXTRA"
    }
}
