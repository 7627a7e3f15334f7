/*
 * Binds an AppSectionItem into a card row with a label, an image and a background colour. The
 * views are looked up once when the holder is built. bind fills them for each item, and getId
 * turns the item's image name into a drawable id by reflection on the R.drawable class.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.AppSectionItem

class TagLinkItem(itemView: View): RecyclerView.ViewHolder(itemView) {
    var text: TextView? = null
    var img: ImageView? = null
    var card: CardView? = null

    init{
        text = itemView.findViewById(R.id.tagLinkItemText)
        img = itemView.findViewById(R.id.tagLinkItemImage)
        card = itemView.findViewById(R.id.tagLinkCard)
    }

    fun bind(item: AppSectionItem){
        text?.text = item.text
        if (item.resourceRef != null) {
            // The image is set only when a name is present. Otherwise a reused holder keeps the
            // image from its previous item.
            img?.setImageResource(getId(item.resourceRef!!, R.drawable::class.java))
        }
        // The colour string must be a form Color.parseColor accepts, such as "#RRGGBB". Any other
        // string throws.
        card?.setCardBackgroundColor(Color.parseColor(item.backgroundColor))
    }

    // Resolves a resource id by reading the static field of that name from the given R class.
    fun getId(resourceName: String, c: Class<*>): Int {
        try {
            val idField = c.getDeclaredField(resourceName)
            return idField.getInt(idField)
        } catch (e: Exception) {
            // Any lookup failure, such as a name with no matching field, becomes a
            // RuntimeException naming both the resource and the class.
            throw RuntimeException("No resource ID found for: $resourceName / $c", e)
        }

    }
}
