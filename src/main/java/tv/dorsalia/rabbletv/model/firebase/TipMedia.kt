/*
 * Links one media URL to a tip by id, tagged as a photo or a video, with Firestore supplying the
 * creation time. The parcel form holds only url, so the parcel constructor and writeToParcel must
 * change together.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

class TipMedia() : Parcelable {
    var tipId: String? = null
    var url: String? = null
    var type: MediaType? = null

    /**
     * Filled by Firestore with the server's time when the document is written while this is still
     * null.
     */
    @ServerTimestamp
    var created: Date? = null

    constructor(parcel: Parcel) : this() {
        url = parcel.readString()
    }

    /**
     * Sets every field except created, which is left for the server timestamp.
     */
    constructor(tipId: String, url: String, type: MediaType) : this() {
        this.tipId = tipId
        this.url = url
        this.type = type
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
    }

    override fun toString(): String {
        return "TipMedia(tipId='$tipId', url='$url', type=$type, created=$created)"
    }

    companion object CREATOR : Parcelable.Creator<TipMedia> {
        override fun createFromParcel(parcel: Parcel): TipMedia {
            return TipMedia(parcel)
        }

        override fun newArray(size: Int): Array<TipMedia?> {
            return arrayOfNulls(size)
        }
    }

    enum class MediaType {
        PHOTO, VIDEO
    }
}
