/*
 * Models an event on a profile, which Firestore maps by property name and which can pass through
 * Android parcels. Only audio, description, isSeries, read, league, place, seriesId and team cross
 * a parcel, in that order. id, eventStartDate, statsGameData and tags come back null after
 * unparcelling.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.Exclude

import java.util.Date
import java.util.HashMap

class ProfileEvent() : Parcelable {

    var audio: Boolean? = null
    var description: String? = null
    @Exclude
    var id: String? = null
    var isSeries: Boolean? = null
    var read: Boolean? = null
    var league: String? = null
    var place: Place? = null
    var seriesId: String? = null
    var team: Team? = null

    var eventStartDate: Date? = null
    var statsGameData: GameSchedule? = null
    var tags: HashMap<String,Boolean>? = null


    constructor(parcel: Parcel) : this() {
        // The Boolean fields use readValue and writeValue, so a null flag comes back null instead
        // of turning into false.
        audio = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        description = parcel.readString()
        isSeries = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        read = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        league = parcel.readString()
        // Place and Team are nested Parcelables, and each is read with its own class loader so its
        // CREATOR can be found.
        place = parcel.readParcelable(Place::class.java.classLoader)
        seriesId = parcel.readString()
        team = parcel.readParcelable(Team::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(audio)
        parcel.writeString(description)
        parcel.writeValue(isSeries)
        parcel.writeValue(read)
        parcel.writeString(league)
        parcel.writeParcelable(place, flags)
        parcel.writeString(seriesId)
        parcel.writeParcelable(team, flags)
    }

    companion object CREATOR : Parcelable.Creator<ProfileEvent> {
        override fun createFromParcel(parcel: Parcel): ProfileEvent {
            return ProfileEvent(parcel)
        }

        override fun newArray(size: Int): Array<ProfileEvent?> {
            return arrayOfNulls(size)
        }
    }

}
