/*
 * Holds one day's hours, both as open and close strings and as DayTime values, plus three nullable
 * flags, and parcels them as a Parcelable. Values are read back in the order writeToParcel writes
 * them, which is open before close, not the order the fields are declared.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class DayHours() : Parcelable {

    var close: String? = null
    var open: String? = null
    var openTime: DayTime? = null
    var closeTime: DayTime? = null

    var closed: Boolean? = null
    var allday: Boolean? = null
    var overlappingNextDay: Boolean? = null

    constructor(parcel: Parcel) : this() {
        open = parcel.readString()
        close = parcel.readString()
        openTime = parcel.readParcelable(DayTime::class.java.classLoader)
        closeTime = parcel.readParcelable(DayTime::class.java.classLoader)
        // The flags go through readValue and writeValue so that null survives the round trip as
        // well as true and false; the safe cast yields null for anything else.
        closed = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        allday = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        overlappingNextDay = parcel.readValue(Boolean::class.java.classLoader) as? Boolean

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(open)
            writeString(close)
            // A null DayTime is written as null and read back as null.
            writeParcelable(openTime, flags)
            writeParcelable(closeTime, flags)
            writeValue(closed)
            writeValue(allday)
            writeValue(overlappingNextDay)

        }
    }

    companion object CREATOR : Parcelable.Creator<DayHours> {
        override fun createFromParcel(parcel: Parcel): DayHours {
            return DayHours(parcel)
        }

        override fun newArray(size: Int): Array<DayHours?> {
            return arrayOfNulls(size)
        }
    }
}
