/*
 * Holds a claimed place's profile as mapped from a Firestore document, with unknown document
 * fields ignored, and passes it between Android components as a Parcelable. The Parcel constructor
 * must read values in exactly the order writeToParcel writes them, so adding or moving a field
 * means changing both in step. Nested Hours, Team, Atmosphere and TvPackages values are parcelled
 * with their own class loaders, while specials travel as one Serializable map.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
class ClaimedPlace() : Parcelable {
    var name: String? = null
    var description: String? = null
    var email: String? = null
    var facebook: String? = null
    var instagram: String? = null

    var ownerId: String? = null

    var phone: String? = null
    var web: String? = null

    var logo: String? = null
    var images: ArrayList<String>? = null
    var thumbnail: String? = null

    var hours: Hours? = null
    var timeZone: String? = null

    /**
     * Keyed by team id; the parcel carries only the values, and the key is rebuilt from each
     * team's id when read back.
     */
    var officialTeams: HashMap<String, Team>? = null

    var tags: List<Atmosphere>? = null

    var tvNetworks: List<TvPackages>? = null

    var specials: HashMap<String, String>? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        description = parcel.readString()
        email = parcel.readString()
        facebook = parcel.readString()
        instagram = parcel.readString()
        ownerId = parcel.readString()
        phone = parcel.readString()
        web = parcel.readString()
        logo = parcel.readString()
        thumbnail = parcel.readString()
        // The safe cast leaves images null when null was written, instead of failing.
        images = parcel.readArrayList(String::class.java.classLoader) as? ArrayList<String>
        images?.forEach {
        }
        hours = parcel.readParcelable(Hours::class.java.classLoader)
        timeZone = parcel.readString()
        // Teams are parcelled as a list and re-keyed by their id
        (parcel.readArrayList(Team::class.java.classLoader) as? ArrayList<Team>)?.let { teamList ->
            officialTeams = hashMapOf()
            // Runs only when a non-null list was read, so a map that was null or empty on the
            // writing side comes back null, not empty. If two teams share an id, the later one in
            // the list wins, and a team with a null id makes the non-null assertion throw.
            teamList.forEach { team ->
                officialTeams!![team.id!!] = team
            }
        }
        tags = parcel.readArrayList(Atmosphere::class.java.classLoader) as? List<Atmosphere>
        tvNetworks =
            parcel.readArrayList(TvPackages::class.java.classLoader) as? List<TvPackages>
        specials = parcel.readSerializable() as? HashMap<String, String>
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "ClaimedPlace(name=$name, description=$description, images=$images)"
    }

    /**
     * Expression body over parcel.run; the last call returns Unit, so the override still returns
     * Unit.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) =
        parcel.run {
            writeString(name)
            writeString(description)
            writeString(email)
            writeString(facebook)
            writeString(instagram)
            writeString(ownerId)
            writeString(phone)
            writeString(web)
            writeString(logo)
            writeString(thumbnail)
            writeList(images)
            writeParcelable(hours, flags)
            writeString(timeZone)
            // An empty team map is written as null
            writeList(officialTeams?.takeIf { it.isNotEmpty() }?.values?.toList())
            writeList(tags)
            writeList(tvNetworks)
            writeSerializable(specials)
        }


    /**
     * Naming the companion object CREATOR gives the class the static CREATOR field that Android
     * looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ClaimedPlace> {
        override fun createFromParcel(parcel: Parcel): ClaimedPlace {
            return ClaimedPlace(parcel)
        }

        override fun newArray(size: Int): Array<ClaimedPlace?> {
            return arrayOfNulls(size)
        }
    }

}
