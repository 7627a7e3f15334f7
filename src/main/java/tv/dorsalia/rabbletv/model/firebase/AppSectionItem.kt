/*
 * Nullable data holder for one section item: its texts, link path, resource reference, background
 * colour and timestamp.
 */
package tv.dorsalia.rabbletv.model.firebase

import java.util.Date

class AppSectionItem{
    var title: String? = null
    var subtitle: String? = null
    var linkPath: String? = null
    var text: String? = null
    var resourceRef: String? = null
    var backgroundColor: String? = null
    var timestamp: Date? = null
}
