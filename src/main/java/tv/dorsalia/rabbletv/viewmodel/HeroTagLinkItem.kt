/*
 * Binds a promotional tag-link card from an AppSectionItem. It sets the title, and the subtitle
 * with escaped newlines expanded. The description view shows a formatted timestamp when there is
 * one and is hidden otherwise. The image is resolved from a drawable name at run time.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.AppSectionItem

class HeroTagLinkItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var img = itemView.findViewById<ImageView>(R.id.heroTagLinkItemImage)
    var desc = itemView.findViewById<TextView>(R.id.heroTagLinkDescriptionText)
    var title = itemView.findViewById<TextView>(R.id.heroTagLinkTitleText)
    var subtitle = itemView.findViewById<TextView>(R.id.heroTagLinkSubtitleText)

    companion object {
        // The companion object holds one format shared by every holder: month name, two-digit day
        // and an hour with an AM/PM marker.
        val sdf = SimpleDateFormat("MMMM dd @ ha")
    }

    fun bind(item: AppSectionItem) {
        desc?.text = item.text
        title?.text = item.title
        if (item.subtitle != null) {
            // "\\n" is a backslash followed by n, so that two-character sequence in the stored
            // text becomes a real line break.
            subtitle?.text = item.subtitle?.replace("\\n", System.getProperty("line.separator"))
        }
        if (item.timestamp != null) {
            desc?.visibility = View.VISIBLE
            desc?.text = sdf.format(item.timestamp)
        } else {
            desc?.visibility = View.GONE
        }

        // An unknown resourceRef makes getId throw, which aborts bind.
        if (item.resourceRef != null) {
            img?.setImageResource(getId(item.resourceRef!!, R.drawable::class.java))
        }
    }

    /**
     * Looks up the static int field named resourceName on the given R class through reflection. A
     * missing or inaccessible field is rethrown as a RuntimeException that names both the resource
     * and the class.
     */
    fun getId(resourceName: String, c: Class<*>): Int {
        try {
            val idField = c.getDeclaredField(resourceName)
            return idField.getInt(idField)
        } catch (e: Exception) {
            throw RuntimeException("No resource ID found for: $resourceName / $c", e)
        }
    }
}
