/*
 * Describes one scheduled game: an id, a text, a start time, two teams and a TBA flag. It can be
 * mapped from Firestore and passed through a Parcel. dateDay turns activeStart into a day value
 * through DateUtils and caches it in day. The Parcel constructor must read the seven fields in the
 * order writeToParcel writes them. day is written to the Parcel, so a restored copy keeps the
 * cached value and does not compute it again.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.Date
import kotlin.jvm.JvmField
import tv.dorsalia.rabbletv.utils.DateUtils

@IgnoreExtraProperties
class GameSchedule() : Parcelable {
    var id: String? = null
    var text: String? = null
    var activeStart: Date? = null
    var team1: Team? = null
    var team2: Team? = null
    @JvmField
    var isTba: Boolean? = null
    /**
     * The Exclude annotation on the backing field keeps the cache out of Firestore mapping. The
     * Parcel still carries it, through writeToParcel and the Parcel constructor.
     */
    @field:Exclude
    var day: Long? = null

    // Day of activeStart, computed once and cached in day
    val dateDay: Long
        @Exclude
        get() {
            // Once day is set, later changes to activeStart do not refresh it. To force a new
            // value, clear day to null.
            if (day == null) day = DateUtils.getDay(activeStart)
            return day!!
        }

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        text = parcel.readString()
        activeStart = parcel.readValue(Date::class.java.classLoader) as? Date
        team1 = parcel.readParcelable(Team::class.java.classLoader)
        team2 = parcel.readParcelable(Team::class.java.classLoader)
        isTba = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        day = parcel.readValue(Long::class.java.classLoader) as? Long
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeValue(activeStart)
        parcel.writeParcelable(team1, flags)
        parcel.writeParcelable(team2, flags)
        parcel.writeValue(isTba)
        parcel.writeValue(day)
    }

    companion object CREATOR : Parcelable.Creator<GameSchedule> {
        override fun createFromParcel(parcel: Parcel): GameSchedule {
            return GameSchedule(parcel)
        }

        override fun newArray(size: Int): Array<GameSchedule?> {
            return arrayOfNulls(size)
        }
    }
}
