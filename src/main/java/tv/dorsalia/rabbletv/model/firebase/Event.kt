/*
 * Models an event as mapped from a Firestore document and parcels it, including its nested Place,
 * GameSchedule and Team. The id is excluded from document mapping, so it is filled in separately,
 * yet it still travels first in the parcel. The constructor and writeToParcel use the same field
 * order; nullable Booleans and the Date go through writeValue so null is kept.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

import java.util.Date

import kotlin.jvm.JvmField

@IgnoreExtraProperties
class Event() : Parcelable {
    @Exclude
    var id: String? = null

    var audio: Boolean? = null
    var description: String? = null
    var eventStartDate: Date? = null

    /**
     * Exposed as a plain public field named isSeries rather than through Kotlin's isSeries and
     * setSeries accessor pair, so reflection-based mapping sees it under that exact name.
     */
    @JvmField
    var isSeries: Boolean? = null

    var league: String? = null
    var place: Place? = null
    var seriesId: String? = null
    var statsGameData: GameSchedule? = null
    var tags: HashMap<String, Boolean>? = null
    var team: Team? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        audio = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        description = parcel.readString()
        // A Date goes through writeValue as a Serializable, and null is also kept; the safe cast
        // yields null otherwise.
        eventStartDate = parcel.readValue(Date::class.java.classLoader) as? Date
        isSeries = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        league = parcel.readString()
        place = parcel.readParcelable(Place::class.java.classLoader)
        seriesId = parcel.readString()
        statsGameData = parcel.readParcelable(GameSchedule::class.java.classLoader)
        // Read as one Serializable map; if something other than a map was written, the safe cast
        // leaves tags null.
        tags = parcel.readSerializable() as? HashMap<String, Boolean>
        team = parcel.readParcelable(Team::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(id)
            writeValue(audio)
            // Qualified with this@Event so that inside the Parcel receiver scope the name resolves
            // to the event's own description.
            writeString(this@Event.description)
            writeValue(eventStartDate)
            writeValue(isSeries)
            writeString(league)
            writeParcelable(place, flags)
            writeString(seriesId)
            writeParcelable(statsGameData, flags)
            writeSerializable(tags)
            writeParcelable(team, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<Event> {
        override fun createFromParcel(parcel: Parcel): Event {
            return Event(parcel)
        }

        override fun newArray(size: Int): Array<Event?> {
            return arrayOfNulls(size)
        }
    }
}
