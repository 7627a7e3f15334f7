/*
 * Tracks whether an offer on a profile has been claimed, redeemed and read. Firestore maps it, and
 * it can pass through parcels. Only claimed, redeemed, read and place cross a parcel, in that
 * order; both dates come back null.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

import java.util.Date

/**
 * Lets Firestore skip document fields that have no matching property here instead of warning about
 * them.
 */
@IgnoreExtraProperties
class ProfileOffer() : Parcelable {

    var dateClaimed: Date? = null
    var dateRedeemed: Date? = null
    var claimed: Boolean? = null
    var redeemed: Boolean? = null
    var read: Boolean? = null
    var place: Place? = null

    constructor(parcel: Parcel) : this() {
        claimed = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        redeemed = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        read = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        place = parcel.readParcelable(Place::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Includes the two dates, so a copy that came through a parcel shows them as null.
     */
    override fun toString(): String {
        return "ProfileOffer(claimed=$claimed, redeemed=$redeemed, dateClaimed=$dateClaimed, dateRedeemed=$dateRedeemed, place=$place,read=$read)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(claimed)
        parcel.writeValue(redeemed)
        parcel.writeValue(read)
        parcel.writeParcelable(place, flags)
    }

    companion object CREATOR : Parcelable.Creator<ProfileOffer> {
        override fun createFromParcel(parcel: Parcel): ProfileOffer {
            return ProfileOffer(parcel)
        }

        override fun newArray(size: Int): Array<ProfileOffer?> {
            return arrayOfNulls(size)
        }
    }

}
