/*
 * Models one fan's take on a place as a mutable record whose flags mark it as a like, a tip or a
 * check-in, usable both as a Firestore document and as a Parcelable. The tip and check-in
 * constructors both run the protected like constructor first, so those takes also carry isLike set
 * to true. The parcel constructor and writeToParcel must keep the same field order, because a
 * Parcel holds no field names.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp
import java.util.ArrayList
import java.util.Date

/**
 * Generic take: a like, a tip or a check-in.
 */
@IgnoreExtraProperties
open class Take() : Parcelable {
    var fan: Fan? = null
    var place: Place? = null

    // sport/team
    var teams: List<Team>? = null

    // like type
    var isLike = false

    // tip type
    var isTip = false
    var isCheckIn = false
    var isLocal = false
    var hasPhoto: Boolean? = false // whether a photo is attached, null value indicates not set
    var comment: String? = null // text string

    var forOfferId: String? = null

    /**
     * Firestore fills this with the server's time when the document is written with it still null.
     */
    @ServerTimestamp
    var created: Date? = null

    var suppressed: Boolean = false

    /**
     * Reads fields in exactly the order writeToParcel writes them; a reordering on either side
     * shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        fan = parcel.readParcelable(Fan::class.java.classLoader)
        place = parcel.readParcelable(Place::class.java.classLoader)
        // A list written as null comes back as null here, so teams stays nullable after the round
        // trip.
        teams = parcel.createTypedArrayList(Team.CREATOR)
        // Each flag travels as one byte, where any non-zero value reads as true.
        isLike = parcel.readByte() != 0.toByte()
        isTip = parcel.readByte() != 0.toByte()
        isCheckIn = parcel.readByte() != 0.toByte()
        isLocal = parcel.readByte() != 0.toByte()
        // writeValue and readValue keep the null "not set" state of hasPhoto, which a plain byte
        // could not hold.
        hasPhoto = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        comment = parcel.readString()
        forOfferId = parcel.readString()
        suppressed = parcel.readByte() != 0.toByte()
    }

    /**
     * A like for a place.
     */
    protected constructor(fan: Fan, place: Place, teams: ArrayList<Team>) : this() {
        this.fan = fan
        this.place = place
        this.teams = teams
        this.isLike = true
    }

    // tip
    constructor(fan: Fan, place: Place, teams: ArrayList<Team>, comment: String?, photoUrl: String?) : this(fan, place, teams) {
        this.fan = fan
        this.place = place
        this.teams = teams
        this.isTip = true

        this.comment = comment

        this.hasPhoto = !TextUtils.isEmpty(photoUrl)
    }

    /**
     * forOfferId stays null when no offer is passed or the offer has no id.
     */
    constructor(fan: Fan, place: Place, teams: ArrayList<Team>, forOffer: Offer?) : this(fan, place, teams) {
        this.isCheckIn = true
        this.forOfferId = forOffer?.id
        this.teams = teams
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Serialize a Take to Parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(fan, flags)
        parcel.writeParcelable(place, flags)
        // Pairs with createTypedArrayList(Team.CREATOR) in the parcel constructor; both sides rely
        // on Team's own parcel format.
        parcel.writeTypedList(teams)
        parcel.writeByte(if (isLike) 1 else 0)
        parcel.writeByte(if (isTip) 1 else 0)
        parcel.writeByte(if (isCheckIn) 1 else 0)
        parcel.writeByte(if (isLocal) 1 else 0)
        parcel.writeValue(hasPhoto)
        parcel.writeString(comment)
        parcel.writeString(forOfferId)
        parcel.writeByte(if (suppressed) 1 else 0)
    }

    /**
     * Android finds this companion through the static field named CREATOR when it rebuilds a Take
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Take> {
        override fun createFromParcel(parcel: Parcel): Take {
            return Take(parcel)
        }

        override fun newArray(size: Int): Array<Take?> {
            return arrayOfNulls(size)
        }
    }
}
