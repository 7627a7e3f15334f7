// Stand-in for the old Places API's AutocompleteFilter (not served): the type of place asked for.
package com.google.android.gms.location.places

class AutocompleteFilter private constructor(val typeFilter: Int) {

    class Builder {
        private var typeFilter = 0

        fun setTypeFilter(typeFilter: Int) = apply { this.typeFilter = typeFilter }

        fun build() = AutocompleteFilter(typeFilter)
    }

    companion object {
        const val TYPE_FILTER_CITIES = 5
        const val TYPE_FILTER_ESTABLISHMENT = 34
    }
}
