// Stand-in for the old Places API's Place and AutocompletePrediction (not served).
package com.google.android.gms.location.places

import android.text.style.CharacterStyle
import com.google.android.gms.maps.model.LatLng

class Place internal constructor(val id: String, val name: CharSequence, val address: CharSequence, val latLng: LatLng)

class AutocompletePrediction internal constructor(val placeId: String?, private val primaryText: CharSequence,
                                                  private val secondaryText: CharSequence) {

    /**
     * matchStyle is ignored here; the Places API applies it to the matched text.
     */
    fun getPrimaryText(matchStyle: CharacterStyle?) = primaryText

    fun getSecondaryText(matchStyle: CharacterStyle?) = secondaryText

    /** Already immutable. */
    fun freeze() = this
}
