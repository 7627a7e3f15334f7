/*
 * Shows a list of AppSectionItem entries as hero tag link rows and forwards taps to the home
 * fragment's listener. A caller assigns the list to items, and while it is null getItemCount
 * reports zero, so nothing is drawn. onCreateViewHolder inflates a row, onBindViewHolder fills it
 * and attaches a click listener, and that listener turns the item's linkPath into a Uri for
 * onEventTagClicked.
 */
package tv.dorsalia.rabbletv.view.main

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.AppSectionItem
import tv.dorsalia.rabbletv.viewmodel.HeroTagLinkItem

class HeroTagLinkAdapter(val fragment: HomeFragment) :
    RecyclerView.Adapter<HeroTagLinkItem>() {

    /**
     * Assigning or changing this list alone does not redraw the RecyclerView; the adapter must be
     * notified afterwards.
     */
    var items: ArrayList<AppSectionItem>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: HeroTagLinkItem, position: Int) {
        items?.get(position)?.let { appSection ->

            holder.bind(appSection)

            // A new listener is set on every bind because a recycled row may still hold one made
            // for an earlier item.
            holder.itemView?.setOnClickListener(
                HeroTagLinkClickListener(
                    appSection,
                    this,
                    holder
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeroTagLinkItem {
        val inflater: LayoutInflater = parent.context?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val view: View =
            inflater.inflate(R.layout.item_hero_tag_link, parent, false)

        return HeroTagLinkItem(view)
    }

    class HeroTagLinkClickListener(
        private val appSection: AppSectionItem,
        private val adapter: HeroTagLinkAdapter,
        private val holder: HeroTagLinkItem
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Taps do nothing while the fragment has no listener set.
            adapter?.fragment?.listener?.let { listener ->
                listener?.onEventTagClicked(Uri.parse(appSection?.linkPath))
            }
        }
    }
}
