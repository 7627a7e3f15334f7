/*
 * RecyclerView adapter that shows one item_place_team row per Team and binds each row through
 * PlaceTeamItem.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team

class PlaceTeamAdapter(var teams: List<Team>?): RecyclerView.Adapter<PlaceTeamItem>(){

    override fun getItemCount(): Int {
        // A null list yields zero rows.
        return teams?.size ?: 0
    }

    override fun onBindViewHolder(holder: PlaceTeamItem, position: Int) {
        // Only positions below getItemCount are bound, so teams is non-null here as long as it was
        // non-null when the count was taken.
        holder.bind(teams!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceTeamItem {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.item_place_team,parent,false)
        return PlaceTeamItem(view)
    }

}
