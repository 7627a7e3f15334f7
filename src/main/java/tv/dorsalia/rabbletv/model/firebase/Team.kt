/*
 * Describes one sports team for Firestore mapping, parceling and Java serialization. Identity
 * depends only on id, abbreviation, league, name and nickname: equals and hashCode read just those
 * five, so teams differing in colors, market or stats still compare equal. inConference answers
 * membership questions from the stats list. The parcel constructor and writeToParcel carry fields
 * in one shared order.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable
import java.util.ArrayList

@IgnoreExtraProperties
class Team() : Parcelable, Serializable {
    /**
     * Per-league grouping entries that inConference searches; an empty or null list means no
     * conference matches.
     */
    var stats: ArrayList<StatsTeam>? = null
    var id: String? = null
    var abbreviation: String? = null
    var colors: ArrayList<String>? = null
    var league: String? = null
    var name: String? = null
    var nickname: String? = null
    var market: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        abbreviation = parcel.readString()
        // readArrayList returns a raw list; the cast yields null when the list was written as
        // null.
        colors = parcel.readArrayList(String::class.java.classLoader) as? ArrayList<String>
        league = parcel.readString()
        name = parcel.readString()
        nickname = parcel.readString()
        market = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change to the compared fields must be mirrored in hashCode, so that equal teams keep
     * equal hashes in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Team

        if (id != other.id) return false
        if (abbreviation != other.abbreviation) return false
        if (league != other.league) return false
        if (name != other.name) return false
        if (nickname != other.nickname) return false

        return true
    }

    /**
     * Standard 31-multiplier fold over the same five fields, where a null field adds 0; a team
     * with all five null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (abbreviation?.hashCode() ?: 0)
        result = 31 * result + (league?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (nickname?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns false for null or empty stats. Otherwise it returns true when any entry's non-null
     * conference equals conf ignoring case, so "sec" matches "SEC"; entries with a null conference
     * are skipped.
     */
    fun inConference(conf: String): Boolean {
        return stats != null && !stats!!.isEmpty() && stats!!.any {it.conference != null && it.conference.equals(conf, ignoreCase = true) }
    }

    /**
     * Leaves out market and stats.
     */
    override fun toString(): String {
        return "Team(id=$id, abbreviation=$abbreviation, colors=$colors, league=$league, name=$name, nickname=$nickname)"
    }

    companion object CREATOR : Parcelable.Creator<Team> {
        override fun createFromParcel(parcel: Parcel): Team {
            return Team(parcel)
        }

        override fun newArray(size: Int): Array<Team?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Order must match the parcel constructor: id, abbreviation, colors, league, name, nickname,
     * market.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(abbreviation)
        parcel.writeList(colors)
        parcel.writeString(league)
        parcel.writeString(name)
        parcel.writeString(nickname)
        parcel.writeString(market)
    }

}
