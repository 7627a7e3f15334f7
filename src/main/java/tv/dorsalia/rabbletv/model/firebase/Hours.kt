/*
 * Holds an optional DayHours entry for each weekday, Sunday through Saturday, and passes the set
 * through a Parcel. The Parcel constructor and writeToParcel must both use the order sun, mon,
 * tue, wed, thu, fri, sat. A mismatch would put a day's hours on the wrong day. A missing day
 * stays null.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

/**
 * Top level structure to hold hours of the week
 */
class Hours() : Parcelable {
    var sun: DayHours? = null
    var mon: DayHours? = null
    var tue: DayHours? = null
    var wed: DayHours? = null
    var thu: DayHours? = null
    var fri: DayHours? = null
    var sat: DayHours? = null


    /**
     * readParcelable returns null where writeParcelable was given null, so an absent day stays
     * absent after the round trip.
     */
    constructor(parcel: Parcel) : this() {
        sun = parcel.readParcelable(DayHours::class.java.classLoader)
        mon = parcel.readParcelable(DayHours::class.java.classLoader)
        tue = parcel.readParcelable(DayHours::class.java.classLoader)
        wed = parcel.readParcelable(DayHours::class.java.classLoader)
        thu = parcel.readParcelable(DayHours::class.java.classLoader)
        fri = parcel.readParcelable(DayHours::class.java.classLoader)
        sat = parcel.readParcelable(DayHours::class.java.classLoader)
    }



    override fun describeContents(): Int {
        return 0
    }

    /**
     * Adding a day field means adding it at the same position here and in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(sun, flags)
        parcel.writeParcelable(mon, flags)
        parcel.writeParcelable(tue, flags)
        parcel.writeParcelable(wed, flags)
        parcel.writeParcelable(thu, flags)
        parcel.writeParcelable(fri, flags)
        parcel.writeParcelable(sat, flags)
    }

    companion object CREATOR : Parcelable.Creator<Hours> {
        override fun createFromParcel(parcel: Parcel): Hours {
            return Hours(parcel)
        }

        override fun newArray(size: Int): Array<Hours?> {
            return arrayOfNulls(size)
        }
    }
}
