/*
 * Shows a fixed list of places in a RecyclerView and narrows it by a search string. The full list
 * stays unchanged in places, while filteredPlaces is what getItemCount and onBindViewHolder read.
 * setSearchText rebuilds that subset and forces a full redraw, and every bound row also receives
 * the current text.
 */
package tv.dorsalia.rabbletv.view.main

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.view.onboarding.SearchPlaceFragment
import tv.dorsalia.rabbletv.viewmodel.DorsaliaPlaceSearchResultItem

class StaticPlaceAdapter(private val listener: SearchPlaceFragment.SearchPlaceFragmentListener, val places : List<Place>, var txt: String) : RecyclerView.Adapter<DorsaliaPlaceSearchResultItem>() {


    /**
     * Starts as the full list, so before any search every place is shown, even one with a null
     * name.
     */
    private var filteredPlaces: List<Place> = places

    override fun getItemCount(): Int {
        Timber.d("getItemCount: %d", filteredPlaces.size)
        return filteredPlaces.size
    }


    override fun onBindViewHolder(holder: DorsaliaPlaceSearchResultItem, position: Int) {
        Timber.d("onBindViewHolder")
        holder.bind(filteredPlaces[position], listener, txt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DorsaliaPlaceSearchResultItem {
        return DorsaliaPlaceSearchResultItem(
                LayoutInflater.from(parent.context)
                        .inflate(
                                R.layout.item_dorsalia_place_search_result,
                                parent,
                                false
                        ))
    }

    fun setSearchText(txt: String) {
        Timber.d("setSearchText: %s", txt)
        this.txt = txt
        // Case-insensitive substring match. A null name never matches, and empty text keeps every
        // named place; e.g. "bar" keeps "Sports BAR".
        filteredPlaces = places.filter {
            it.name?.contains(txt.toLowerCase(), true) == true
        }
        Timber.d("filteredTeams.size: %d", filteredPlaces.size)
        notifyDataSetChanged()
    }
}
