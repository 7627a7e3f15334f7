/*
 * Builds a map holding the search text under txt, with type teams.
 */
package tv.dorsalia.rabbletv.model.firebase.search

class SearchTeamsRequest(txt: String) {
    val req = HashMap<String, String>()
    init {
        req["txt"] = txt
        req["type"] = "teams"
    }
}
