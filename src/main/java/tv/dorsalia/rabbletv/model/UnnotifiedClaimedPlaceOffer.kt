/*
 * Immutable record of a claimed offer at a place, with a timestamp and a notified flag, made
 * Parcelable so it can be passed in Android bundles. writeToParcel and the Parcel constructor must
 * keep the same field order: three strings, a long, then a byte.
 */
package tv.dorsalia.rabbletv.model

import android.os.Parcel
import android.os.Parcelable

class UnnotifiedClaimedPlaceOffer(val placeId:String,
                                  val placeName:String,
                                  val offerId:String,
                                  val timestamp: Long,
                                  val notified: Boolean) : Parcelable {
    /**
     * Each readString result is asserted non-null with !!, which matches the non-null String
     * properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeId)
        parcel.writeString(placeName)
        parcel.writeString(offerId)
        parcel.writeLong(timestamp)
        // The Boolean is written as byte 1 or 0, and the reader treats any nonzero byte as true.
        parcel.writeByte(if (notified) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UnnotifiedClaimedPlaceOffer> {
        override fun createFromParcel(parcel: Parcel): UnnotifiedClaimedPlaceOffer {
            return UnnotifiedClaimedPlaceOffer(parcel)
        }

        override fun newArray(size: Int): Array<UnnotifiedClaimedPlaceOffer?> {
            return arrayOfNulls(size)
        }
    }

}
