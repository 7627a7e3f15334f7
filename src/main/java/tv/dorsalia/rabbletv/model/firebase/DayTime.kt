/*
 * Hour and minute pair, parcelled with writeValue so that either part can stay null across the
 * round trip.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class DayTime() : Parcelable {
    var hours: Int? = null
    var minutes: Int? = null

    constructor(parcel: Parcel) : this() {
        // readValue gives back the boxed integer or null exactly as written, and the read order
        // must match writeToParcel.
        hours = parcel.readValue(Int::class.java.classLoader) as? Int
        minutes = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(hours)
        parcel.writeValue(minutes)
    }

    companion object CREATOR : Parcelable.Creator<DayTime> {
        override fun createFromParcel(parcel: Parcel): DayTime {
            return DayTime(parcel)
        }

        override fun newArray(size: Int): Array<DayTime?> {
            return arrayOfNulls(size)
        }
    }


}
