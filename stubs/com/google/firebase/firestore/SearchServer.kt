// Stand-in for the app's server (not served): answers a search request written to search/{id} as
// {req: {type, ...}} from the documents the store holds. It writes the results to search/{id}/res
// and then sets handled, count (and matches for the place searches) on the request document.
//   teams {txt}          -> res/{teamId}: the team's fields + _sort (0 = best match: name, market,
//                           nickname or abbreviation starting with txt, then a word of it, then containing it)
//   places {txt}         -> res/{placeId}: the place's fields, for places whose name, vicinity or city contains txt
//   topTeams {league}    -> res/{teamId}: {team, count: fans (teamStats fanCount), official: rank, 0 = most fans}, top 10
//   placesNearby {lat, lon, team | teams}, placesNearby2 {lat, lon, team}, watch {lat?, lon?, team}
//                        -> res/{placeId}: {place, dist (miles, omitted without lat/lon), official (a requested team
//                           is in claimedPlace.officialTeams), fanFav (placeStats/{placeId}/teams/{teamId} exists),
//                           showGames (an event at the place not over yet, of a requested team if any), offer (an
//                           active places/{placeId}/offers document), teamMatch (official or fanFav)};
//                           places within 30 miles of lat/lon, or all without them; watch keeps only the team's
//                           official places (the rows the watch-party list shows, so count is what it lists);
//                           matches = {"true": teamMatch count, "false": the rest}
package com.google.firebase.firestore

import java.util.Date

internal object SearchServer {
    private const val RADIUS_MILES = 30.0
    private const val EARTH_RADIUS_MILES = 3958.8

    @Suppress("UNCHECKED_CAST")
    fun answer(id: String) {
        val req = MemoryStore.read("search/$id")?.get("req") as? Map<String, Any?> ?: return
        val nearby = req["type"] in listOf("placesNearby", "placesNearby2", "watch")
        val results = when {
            nearby -> nearby(req)
            req["type"] == "teams" -> teams(req["txt"] as? String ?: "")
            req["type"] == "places" -> places(req["txt"] as? String ?: "")
            req["type"] == "topTeams" -> topTeams(req["league"] as? String)
            else -> emptyMap()
        }
        val answer = hashMapOf<String, Any?>("handled" to true, "count" to results.size.toLong())
        if (nearby) {
            val matching = results.values.count { it["teamMatch"] == true }.toLong()
            answer["matches"] = mapOf("true" to matching, "false" to results.size - matching)
        }
        MemoryStore.commit(results.map { (docId, data) -> MemoryStore.Write.set("search/$id/res/$docId", data, false) } +
                MemoryStore.Write.set("search/$id", answer, true))
    }

    private fun withId(row: MemoryStore.Row) = row.data + ("id" to row.path.substringAfterLast('/'))

    private fun teams(txt: String): Map<String, Map<String, Any?>> {
        val t = txt.trim().lowercase()
        fun score(team: Map<String, Any?>): Int? {
            val texts = listOf("name", "market", "nickname", "abbreviation").mapNotNull { (team[it] as? String)?.lowercase() }
            return when {
                texts.any { it.startsWith(t) } -> 0
                texts.any { text -> text.split(' ').any { it.startsWith(t) } } -> 1
                texts.any { it.contains(t) } -> 2
                else -> null
            }
        }
        return MemoryStore.children("teams").mapNotNull { row -> score(row.data)?.let { withId(row) to it } }
                .sortedWith(compareBy({ it.second }, { it.first["name"] as? String ?: "" }))
                .withIndex().associate { (i, r) -> r.first["id"] as String to r.first + ("_sort" to i.toLong()) }
    }

    private fun places(txt: String): Map<String, Map<String, Any?>> {
        val t = txt.trim().lowercase()
        return MemoryStore.children("places").map { withId(it) }
                .filter { p -> listOf("name", "vicinity", "city").any { (p[it] as? String)?.lowercase()?.contains(t) == true } }
                .associateBy { it["id"] as String }
    }

    private fun topTeams(league: String?): Map<String, Map<String, Any?>> =
            MemoryStore.children("teams").filter { it.data["league"] == league }
                    .map { withId(it) to ((MemoryStore.read("teamStats/${it.path.substringAfterLast('/')}")?.get("fanCount") as? Long) ?: 0L) }
                    .sortedWith(compareBy({ -it.second }, { it.first["name"] as? String ?: "" }))
                    .take(10)
                    .withIndex().associate { (i, r) -> r.first["id"] as String to mapOf("team" to r.first, "count" to r.second, "official" to i.toLong()) }

    private fun nearby(req: Map<String, Any?>): Map<String, Map<String, Any?>> {
        val lat = (req["lat"] as? Number)?.toDouble()
        val lon = (req["lon"] as? Number)?.toDouble()
        val teams = (listOf(req["team"]) + (req["teams"] as? List<*>).orEmpty()).filterIsInstance<String>().filter { it.isNotEmpty() }
        // A game that started up to four hours ago is still on.
        val since = Date(System.currentTimeMillis() - 4 * 3600000L)
        val events = MemoryStore.children("events").map { it.data }.filter { (it["eventStartDate"] as? Date)?.after(since) == true }
        val results = LinkedHashMap<String, Map<String, Any?>>()
        for (row in MemoryStore.children("places")) {
            val place = withId(row)
            val placeId = place["id"] as String
            val geo = MemoryStore.lookup(place, "coordinates.geo") as? GeoPoint
            val dist = if (lat != null && lon != null && geo != null) miles(lat, lon, geo) else null
            if (lat != null && lon != null && (dist == null || dist > RADIUS_MILES)) continue
            val official = teams.any { (MemoryStore.lookup(place, "claimedPlace.officialTeams") as? Map<*, *>)?.containsKey(it) == true }
            val fanFav = teams.any { MemoryStore.read("placeStats/$placeId/teams/$it") != null }
            val showGames = events.any { e ->
                MemoryStore.lookup(e, "place.id") == placeId && (teams.isEmpty() ||
                        listOf("team.id", "statsGameData.team1.id", "statsGameData.team2.id").any { MemoryStore.lookup(e, it) in teams })
            }
            if (req["type"] == "watch" && !official) continue
            results[placeId] = mapOf("place" to place, "official" to official, "fanFav" to fanFav, "showGames" to showGames,
                    "offer" to MemoryStore.children("places/$placeId/offers").any { it.data["active"] == true },
                    "teamMatch" to (official || fanFav)) + listOfNotNull(dist?.let { "dist" to it })
        }
        return results
    }

    private fun miles(lat: Double, lon: Double, to: GeoPoint): Double {
        val dLat = Math.toRadians(to.latitude - lat)
        val dLon = Math.toRadians(to.longitude - lon)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(to.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a))
    }
}
