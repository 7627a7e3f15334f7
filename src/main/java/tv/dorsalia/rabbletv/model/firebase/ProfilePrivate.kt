/*
 * Holds a profile's private login details and last app location. They are parcelled in one fixed
 * order: location, identifier, method, then email.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class ProfilePrivate() : Parcelable {
    /**
     * Geo is a nested Parcelable; a null here is written and read back as null.
     */
    var lastAppLocation: Geo? = null
    var loginIdentifier: String? = null
    var loginMethod: String? = null
    var email: String? = null

    constructor(parcel: Parcel) : this() {
        lastAppLocation = parcel.readParcelable(Geo::class.java.classLoader)
        loginIdentifier = parcel.readString()
        loginMethod = parcel.readString()
        email = parcel.readString()
    }

    /**
     * Sets only the login fields; lastAppLocation stays null until it is set separately.
     */
    constructor(method: String, identifier: String?, email: String?): this() {
        loginMethod = method
        loginIdentifier = identifier
        this.email = email
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(lastAppLocation, flags)
        parcel.writeString(loginIdentifier)
        parcel.writeString(loginMethod)
        parcel.writeString(email)
    }

    companion object CREATOR : Parcelable.Creator<ProfilePrivate> {
        override fun createFromParcel(parcel: Parcel): ProfilePrivate {
            return ProfilePrivate(parcel)
        }

        override fun newArray(size: Int): Array<ProfilePrivate?> {
            return arrayOfNulls(size)
        }
    }

}
