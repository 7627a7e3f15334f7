/*
 * Pairs a Place with a Fan so both can travel as one Parcelable. Each side is written as its own
 * nested Parcelable, and the parcel constructor reads them back in the same order.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class PlaceFan() : Parcelable{
    /**
     * The no-argument constructor leaves both properties unset, and reading one before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var place: Place
    lateinit var fan: Fan

    /**
     * Reads place and then fan, the order writeToParcel writes them, and passes both to the
     * two-argument constructor.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<Place>(Place::class.java.classLoader),
            parcel.readParcelable<Fan>(Fan::class.java.classLoader))

    constructor(place: Place, fan: Fan):this(){
        this.place = place
        this.fan = fan
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "PlaceFan(place=$place, fan=$fan)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(place, flags)
        parcel.writeParcelable(fan, flags)
    }

    companion object CREATOR : Parcelable.Creator<PlaceFan> {
        override fun createFromParcel(parcel: Parcel): PlaceFan {
            return PlaceFan(parcel)
        }

        override fun newArray(size: Int): Array<PlaceFan?> {
            return arrayOfNulls(size)
        }
    }

}
