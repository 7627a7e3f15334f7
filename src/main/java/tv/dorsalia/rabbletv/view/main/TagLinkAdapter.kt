/*
 * Shows AppSectionItem entries as tag link rows and passes a tapped item's link to the home
 * fragment's listener. The list lives in items, set by a caller; while null, getItemCount returns
 * zero and no rows appear. Rows are inflated in onCreateViewHolder and filled in onBindViewHolder,
 * which also attaches a listener that parses linkPath into a Uri for onEventTagClicked.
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
import tv.dorsalia.rabbletv.viewmodel.TagLinkItem

class TagLinkAdapter(val fragment: HomeFragment):
    RecyclerView.Adapter<TagLinkItem>() {

    /**
     * Changing or reassigning this list needs a notify call on the adapter before the RecyclerView
     * shows it.
     */
    var items: ArrayList<AppSectionItem>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: TagLinkItem, position: Int) {
        items?.get(position)?.let { appSection ->

            holder.bind(appSection)

            // Replaced on each bind so a recycled row links to its current item.
            holder.itemView?.setOnClickListener(TagLinkClickListener(appSection, this, holder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagLinkItem {
        val inflater: LayoutInflater = parent.context?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view : View = inflater.inflate(R.layout.item_tag_link, parent, false)

        return TagLinkItem(view)
    }

    class TagLinkClickListener(private val appSection : AppSectionItem, private val adapter:TagLinkAdapter, private val holder:TagLinkItem) : View.OnClickListener {
        override fun onClick(view: View?) {
            adapter?.fragment?.listener?.let {
                listener->
                listener?.onEventTagClicked(Uri.parse(appSection?.linkPath))
            }
        }
    }
}
