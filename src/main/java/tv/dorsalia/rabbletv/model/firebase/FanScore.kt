/*
 * Holds a score type, a point count and a list of user ids, and moves them between Android
 * components as a Parcel. The Parcel constructor must read the fields in the order writeToParcel
 * writes them: score_type, points, then uids.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class FanScore() : Parcelable {

    var score_type: String? = null
    var points: Int? = null
    var uids: ArrayList<String>? = null

    constructor(parcel: Parcel) : this() {
        score_type = parcel.readString()
        // readValue gives back the null that writeValue stored for a null points, so null survives
        // the round trip instead of turning into 0.
        points = parcel.readValue(Int::class.java.classLoader) as? Int
        uids = parcel.readArrayList(String::class.java.classLoader) as? ArrayList<String>
    }



    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(score_type)
        parcel.writeValue(points)
        parcel.writeList(uids)
    }

    companion object CREATOR : Parcelable.Creator<FanScore> {
        override fun createFromParcel(parcel: Parcel): FanScore {
            return FanScore(parcel)
        }

        override fun newArray(size: Int): Array<FanScore?> {
            return arrayOfNulls(size)
        }
    }
}
