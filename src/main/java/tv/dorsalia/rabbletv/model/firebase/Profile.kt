/*
 * A user profile stored in Firestore that can also be passed as a Parcelable. The sign-in
 * constructors build a ProfilePrivate and fall back to a random 8-character display name when no
 * name is given. merge copies the non-null name, private data and image from another profile, and
 * writeToParcel and the parcel constructor use the same field order.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.ServerTimestamp

import java.security.SecureRandom
import java.util.Date

class Profile () : Parcelable {

    var displayName: String? = null
    var imageUrl: String? = null
    var push: Boolean = false
    var geo: Boolean = false
    /**
     * Backticks are needed because private is a Kotlin keyword.
     */
    var `private`: ProfilePrivate? = null
    var uid: String? = null
    var suppressed: Boolean = false
    /**
     * If this is null when the profile is written, Firestore sets it to the server's time.
     */
    @ServerTimestamp
    var lastAppOpenTimestamp: Date? = null
    var selectedTeamId: String? = null


    /**
     * Reads the fields in writeToParcel order. lastAppOpenTimestamp isn't parceled, so it stays
     * null.
     */
    constructor(parcel: Parcel) : this() {
        displayName = parcel.readString()
        imageUrl = parcel.readString()
        push = parcel.readByte() != 0.toByte()
        geo = parcel.readByte() != 0.toByte()
        `private` = parcel.readParcelable(ProfilePrivate::class.java.classLoader)
        uid = parcel.readString()
        suppressed = parcel.readByte() != 0.toByte()
        selectedTeamId = parcel.readString()
    }

    constructor(method: String, identifier: String?):this() {
        `private` = ProfilePrivate(method, identifier, null)
        // displayName is still null at this point, so this branch always assigns a random name.
        if (TextUtils.isEmpty(displayName)) {
            displayName = randomDisplayName()
        }
    }

    constructor(method: String, identifier: String?, email:String):this() {
        `private` = ProfilePrivate(method, identifier, email)
        if (TextUtils.isEmpty(displayName)) {
            displayName = randomDisplayName()
        }
    }

    constructor(method: String, identifier: String, displayName: String?, email: String?, imageUrl: String?):this() {
        `private` = ProfilePrivate(method, identifier, email)
        // Here the parameter is tested: null or "" gives a random name, and anything else is kept.
        if (TextUtils.isEmpty(displayName)) {
            this.displayName = randomDisplayName()
        }
        else {
            this.displayName = displayName
        }
        this.imageUrl = imageUrl
    }

    @Exclude
    fun loginAnalyticsParams(): Bundle? {
        val bundle = Bundle()
        bundle.putString("type", `private`?.loginMethod?.toUpperCase())
        return bundle
    }

    /**
     * Builds 8 characters, each drawn by SecureRandom from the 62 letters and digits, for example
     * "a3ZqP09x".
     */
    private fun randomDisplayName(): String {
        val rand = SecureRandom()
        val source = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        val name = StringBuilder(8)
        for (i in 1..8) {
            name.append(source.toCharArray()[rand.nextInt(source.length)])
        }
        return name.toString()
    }

    /**
     * A null newProfile leaves everything unchanged, and a null field in it keeps the current
     * value. push, geo, uid, suppressed, lastAppOpenTimestamp and selectedTeamId are never merged.
     */
    @Exclude
    fun merge(newProfile: Profile?) {
        displayName = newProfile?.displayName ?: displayName
        `private` = newProfile?.`private` ?: `private`
        imageUrl = newProfile?.imageUrl ?: imageUrl
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        parcel.writeString(imageUrl)
        parcel.writeByte(if (push) 1 else 0)
        parcel.writeByte(if (geo) 1 else 0)
        parcel.writeParcelable(`private`, flags)
        parcel.writeString(uid)
        parcel.writeByte(if (suppressed) 1 else 0)
        parcel.writeString(selectedTeamId)
    }

    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return Profile(parcel)
        }

        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }

}
