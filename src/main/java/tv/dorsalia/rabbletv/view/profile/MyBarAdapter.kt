/*
 * Fills a RecyclerView with one row per Place. Each row is inflated from the nearby-place item
 * layout into a ProfileBarItem, the place is bound to it, and a click passes the place id to the
 * PlaceBarListener. A null list is shown as an empty one.
 */
package tv.dorsalia.rabbletv.view.profile

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Place
import tv.dorsalia.rabbletv.viewmodel.ProfileBarItem

class MyBarAdapter(
        var places: List<Place>?,
        var listener: MyBars.PlaceBarListener?):
        RecyclerView.Adapter<ProfileBarItem>() {

    /**
     * Returns 0 when places is null and otherwise its size, so a null list shows no rows.
     */
    override fun getItemCount(): Int {
        var s = 0
        if (places != null) {
            s = places!!.size
        }
        return s
    }

    override fun onBindViewHolder(holder: ProfileBarItem, position: Int) {

        val place = places?.get(position)

        // place is null only when places is null; such rows are left unbound, with no click
        // handler.
        if (place != null) {
            holder.bind(place)
            holder.itemView.setOnClickListener {
                listener?.OnBarClicked(place.id)
            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileBarItem {

        // The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_nearby_place_result, parent, false)
        return ProfileBarItem(view)

    }
}
