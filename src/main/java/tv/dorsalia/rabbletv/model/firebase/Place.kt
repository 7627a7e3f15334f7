/*
 * A place record that Firestore reads and writes, and that can also be passed between Android
 * components as a Parcel. Instances come empty for Firestore, from a Google Places result, from a
 * bare id, or from a parcel. getImage and hasImage both draw on three image sources: the claimed
 * place's images, a stored URL and a Places photo reference. writeToParcel and the parcel
 * constructor handle the same fields in the same order, so a change to one must be made in the
 * other.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.location.places.Place as GPlace
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

import java.util.Date

/**
 * Firestore maps documents whose fields this class doesn't declare without error, and fills
 * instances through the no-argument constructor and the mutable properties.
 */
@IgnoreExtraProperties
open class Place () : Parcelable {

    var id: String? = null

    var address: String? = null
    var city: String? = null
    var country: String? = null
    var name: String? = null
    var neighborhood: String? = null
    var state: String? = null
    var vicinity: String? = null
    var zip: String? = null
    var coordinates: Geo? = null
    var photoReference: String? = null
    var imageUrl: String? = null

    /**
     * If this is null when the document is written, Firestore fills in the server's time.
     */
    @ServerTimestamp
    var created: Date? = null
    var claimed: Boolean = false
    var claimedPlace: ClaimedPlace? = null
    var suppressed: Boolean = false

    /**
     * Copies only id, name, coordinates and address from the Places result; every other field
     * keeps its default.
     */
    constructor(gplace: GPlace):this(){
        id = gplace.id
        name = gplace.name.toString()
        coordinates = Geo(gplace.latLng)
        address = gplace.address.toString()
    }

    constructor(placeId: String):this(){
        id = placeId
    }

    /**
     * Reads the fields in the order writeToParcel writes them. created is never parceled, so it
     * comes back null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        address = parcel.readString()
        city = parcel.readString()
        country = parcel.readString()
        name = parcel.readString()
        neighborhood = parcel.readString()
        state = parcel.readString()
        vicinity = parcel.readString()
        zip = parcel.readString()
        coordinates = parcel.readParcelable(Geo::class.java.classLoader)
        photoReference = parcel.readString()
        imageUrl = parcel.readString()
        // Booleans are stored as single bytes, and any nonzero byte reads as true.
        claimed = parcel.readByte() != 0.toByte()
        claimedPlace = parcel.readParcelable(ClaimedPlace::class.java.classLoader)
        suppressed = parcel.readByte() != 0.toByte()
    }

    // Prefers the claimed place's first image, then imageUrl, then a Places photo URL
    @Exclude
    fun getImage(): String? {
        // For example, claimed images ["a"] with imageUrl "b" gives "a". No claimed images, no
        // imageUrl and photoReference "r" gives a Places photo URL with maxwidth=400 and
        // photoreference=r.
        var image: String? = null
        claimedPlace?.let { place ->
            place.images?.let {images ->
                if(images.size > 0){
                    image = images[0]
                }
            }
        }
        // An empty or missing claimed image list also falls through to here.
        if (image == null ) {
            if (imageUrl != null) {
                image = imageUrl
            }
            else if(photoReference != null) {
                val key: String = "YOUR_PLACES_API_KEY"
                val maxwidth: Int = 400
                image = String.format("https://maps.googleapis.com/maps/api/place/photo?maxwidth=%d&photoreference=%s&key=%s", maxwidth, photoReference, key)
            }
        }

        return image
    }

    /**
     * Checks the same three sources getImage uses, but tests the direct fields before the claimed
     * images.
     */
    @Exclude
    fun hasImage(): Boolean  {
        if (imageUrl != null || photoReference != null){
            return true
        }
        claimedPlace?.let { place ->
            place.images?.let { images ->
                if(images.size > 0){
                    return true
                }
            }
        }
        return false
    }

    override fun toString(): String {
        return "Place(id=$id, address=$address, city=$city, country=$country, name=$name, neighborhood=$neighborhood, state=$state, vicinity=$vicinity, zip=$zip, coordinates=$coordinates, photoReference=$photoReference, imageUrl=$imageUrl, created=$created, claimed=$claimed, claimedPlace=$claimedPlace, suppressed=$suppressed)"
    }


    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the parcel constructor. created is left out.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeString(name)
        parcel.writeString(neighborhood)
        parcel.writeString(state)
        parcel.writeString(vicinity)
        parcel.writeString(zip)
        parcel.writeParcelable(coordinates, flags)
        parcel.writeString(photoReference)
        parcel.writeString(imageUrl)
        parcel.writeByte(if (claimed) 1 else 0)
        parcel.writeParcelable(claimedPlace, flags)
        parcel.writeByte(if (suppressed) 1 else 0)
    }

    /**
     * Android finds this object through the CREATOR name when it rebuilds a Place from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Place> {
        override fun createFromParcel(parcel: Parcel): Place {
            return Place(parcel)
        }

        override fun newArray(size: Int): Array<Place?> {
            return arrayOfNulls(size)
        }
    }

    
}
