/*
 * Describes an offer tied to a place through placeId, with a type, quantities and an active
 * window. It can be mapped from Firestore and passed through a Parcel. isClaimed, isRedeemed and
 * place are excluded from Firestore mapping, but the Parcel still carries them. The Parcel
 * constructor must read the thirteen fields in the order writeToParcel writes them.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import java.util.Date

open class Offer() : Parcelable {
    var id: String? = null
    var text: String? = null
    var placeId: String? = null
    /**
     * active cannot be null and defaults to false. The Parcel stores it as one byte: 1 for true, 0
     * for false.
     */
    var active: Boolean = false
    var maxQuantity: Int? = null
        /**
         * Code outside Offer cannot set maxQuantity, quantity or created; that includes
         * subclasses, because the setters are private.
         */
        private set
    var type: String? = null
    var quantity: Int? = null
        private set
    var activeStart: Date? = null
    var activeEnd: Date? = null
    var created: Date? = null
        private set

    /**
     * Exclude on both getter and setter leaves this flag out of Firestore reads and writes.
     */
    @get:Exclude
    @set:Exclude
    var isClaimed: Boolean? = null
    @get:Exclude
    @set:Exclude
    var isRedeemed: Boolean? = null
    @get:Exclude
    @set:Exclude
    var place: Place? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        text = parcel.readString()
        placeId = parcel.readString()
        // Any nonzero byte decodes to true, matching the 1 that writeToParcel writes for true.
        active = parcel.readByte() != 0.toByte()
        maxQuantity = parcel.readValue(Int::class.java.classLoader) as? Int
        type = parcel.readString()
        quantity = parcel.readValue(Int::class.java.classLoader) as? Int
        activeStart = parcel.readValue(Date::class.java.classLoader) as? Date
        activeEnd = parcel.readValue(Date::class.java.classLoader) as? Date
        created = parcel.readValue(Date::class.java.classLoader) as? Date
        isClaimed = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        isRedeemed = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // place is read last because writeToParcel writes it last. A null place comes back as
        // null.
        place = parcel.readParcelable(Place::class.java.classLoader)
    }

    override fun toString(): String {
        // Prints only id, text, placeId and active. Quantities, dates and excluded fields are left
        // out.
        return ("Offer(id=" + id + ", text=" + text + ", placeId=" + placeId + ", active=" + active + ")")
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeString(placeId)
        parcel.writeByte(if (active) 1 else 0)
        parcel.writeValue(maxQuantity)
        parcel.writeString(type)
        parcel.writeValue(quantity)
        parcel.writeValue(activeStart)
        parcel.writeValue(activeEnd)
        parcel.writeValue(created)
        parcel.writeValue(isClaimed)
        parcel.writeValue(isRedeemed)
        parcel.writeParcelable(place, flags)
    }

    companion object CREATOR : Parcelable.Creator<Offer> {
        override fun createFromParcel(parcel: Parcel): Offer {
            return Offer(parcel)
        }

        override fun newArray(size: Int): Array<Offer?> {
            return arrayOfNulls(size)
        }
    }

}
