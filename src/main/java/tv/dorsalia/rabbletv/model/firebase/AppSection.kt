/*
 * A positioned, titled section holding a list of AppSectionItem entries.
 */
package tv.dorsalia.rabbletv.model.firebase

import java.util.ArrayList

class AppSection{
    var position: Int? = null
    var sectionTitle: String? = null
    var items: ArrayList<AppSectionItem>? = null
}
