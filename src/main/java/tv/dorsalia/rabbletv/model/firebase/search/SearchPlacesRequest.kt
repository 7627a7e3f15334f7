/*
 * Builds a map holding the search text under txt, with type places.
 */
package tv.dorsalia.rabbletv.model.firebase.search

class SearchPlacesRequest(txt: String) {
    val req = HashMap<String, String>()
    init {
        req["txt"] = txt
        req["type"] = "places"
    }
}
