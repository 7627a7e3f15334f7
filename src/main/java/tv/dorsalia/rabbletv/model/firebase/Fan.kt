/*
 * Small user summary holding a uid, display name and image URL. It can be built from a Profile or
 * from a parcel. The Parcel constructor reads the three strings in the same order that
 * writeToParcel writes them.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class Fan() : Parcelable {
    var uid: String? = null
    var displayName: String? = null
    var imageUrl: String? = null

    constructor(parcel: Parcel) : this() {
        uid = parcel.readString()
        displayName = parcel.readString()
        imageUrl = parcel.readString()
    }

    /**
     * Copies only these three fields; anything else in the Profile is not carried over.
     */
    constructor(profile: Profile) : this() {
        uid = profile.uid
        displayName = profile.displayName
        imageUrl = profile.imageUrl
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Fan(uid=$uid, displayName=$displayName, imageUrl=$imageUrl)"
    }

    /**
     * Expression body over with(parcel); writeString returns Unit, so the override still returns
     * Unit.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel){
            writeString(uid)
            writeString(displayName)
            writeString(imageUrl)
        }


    companion object CREATOR : Parcelable.Creator<Fan> {
        override fun createFromParcel(parcel: Parcel): Fan {
            return Fan(parcel)
        }

        override fun newArray(size: Int): Array<Fan?> {
            return arrayOfNulls(size)
        }
    }

}
