/*
 * Describes one app install: the app and SDK versions, a pseudo device ID, and the secure,
 * instance and advertising IDs from the caller. The three-argument constructor fills every field
 * except lastSeen, which Firestore stamps on write. The six ID and version fields go through the
 * parcel in one fixed order, which writeToParcel and the Parcel constructor share.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.ServerTimestamp

import java.util.Date
import java.util.UUID

import timber.log.Timber

class ProfileInstall() : Parcelable {

    var androidAppVersion: Int? = null
    var androidPseudoId: String? = null
    var androidSdkVersion: Int? = null
    var androidSecureId: String? = null
    var instanceId: String? = null
    var androidAdvertisingId: String? = null

    @ServerTimestamp
    var lastSeen: Date? = null


    constructor(parcel: Parcel) : this() {
        androidAppVersion = parcel.readValue(Int::class.java.classLoader) as? Int
        androidPseudoId = parcel.readString()
        androidSdkVersion = parcel.readValue(Int::class.java.classLoader) as? Int
        androidSecureId = parcel.readString()
        instanceId = parcel.readString()
        androidAdvertisingId = parcel.readString()
    }

    constructor(instanceId: String, androidSecureId: String?, androidAdvertisingId: String?): this() {
        this.instanceId = instanceId
        this.androidSecureId = androidSecureId
        this.androidAdvertisingId = androidAdvertisingId
        this.androidAppVersion = 228
        // Same Build strings and serial give the same pseudo ID, so this value does not differ
        // between installs on one device.
        this.androidPseudoId = CREATOR.getPseudoUniqueID()
        this.androidSdkVersion = Build.VERSION.SDK_INT
        Timber.d("Created device identifier: %s",this.toString())
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(androidAppVersion)
        parcel.writeString(androidPseudoId)
        parcel.writeValue(androidSdkVersion)
        parcel.writeString(androidSecureId)
        parcel.writeString(instanceId)
        parcel.writeString(androidAdvertisingId)
    }

    companion object CREATOR : Parcelable.Creator<ProfileInstall> {
        override fun createFromParcel(parcel: Parcel): ProfileInstall {
            return ProfileInstall(parcel)
        }

        // Return pseudo unique ID
        fun getPseudoUniqueID() : String {
            // Each Build string adds the last decimal digit of its length. For example, a
            // 7-character BOARD adds "7" and a 12-character MODEL adds "2", giving "35" plus seven
            // digits.
            val m_szDevIDShort = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.CPU_ABI.length % 10 + Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10
            var serial = ""
            try {
                // Reads SERIAL by reflection. Any exception, including one from calling toString
                // on a null value, falls back to "default", so the method always returns an ID.
                serial = android.os.Build::class.java.getField("SERIAL").get(null).toString()
                // Both halves of the UUID are Int hash codes widened to Long, so the same inputs
                // always give the same UUID string.
                return UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
            } catch (e: Exception) {
                serial = "default"
                return UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
            }
        }

        override fun newArray(size: Int): Array<ProfileInstall?> {
            return arrayOfNulls(size)
        }
    }

}
