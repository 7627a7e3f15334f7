/*
 * A Firestore record that queues one take for a platform. Approval starts off, and the server
 * fills in the timestamp.
 */
package tv.dorsalia.rabbletv.model.firebase

import com.google.firebase.firestore.ServerTimestamp

import java.util.Date
import java.util.HashMap

class ScheduledJob() {
    @ServerTimestamp
    var timestamp: Date? = null
    var approved: Boolean = false
    var take: HashMap<String, Take>? = null
    var platform: String? = null

    /**
     * Wraps the single take in a one-entry map keyed by takeId.
     */
    constructor(takeId: String, take: Take, platform: String) : this() {
        this.take = HashMap<String, Take>(1)
        this.take!![takeId] = take
        this.platform = platform
    }

}
