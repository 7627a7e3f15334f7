/*
 * Holds one TV package as a text and a value, and is Parcelable so it can be passed between
 * Android components. The display text comes only from value: hyphens become spaces, listed
 * acronyms are upper-cased, and the first letter of each word is capitalised. Fields marked
 * Exclude are left out of Firestore mapping.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import java.util.Locale

/**
 * This class represents the tv packages with a text and value.
 */
class TvPackages() : Parcelable {
    var text: String? = null
    var value: String? = null

    /**
     * Returns the display text of the package, generated from the value.
     */
    @Exclude
    fun display(): String {
        // Worked example: "nfl-sunday-ticket" becomes "nfl sunday ticket", then "NFL sunday
        // ticket", then "NFL Sunday Ticket".
        if (value != null) {
            var displayText: String = value!!.replace("-", " ")
            for (acronym in TV_ACRONYMS) {
                displayText = displayText.replace(acronym.lowercase(Locale.getDefault()), acronym.uppercase(Locale.getDefault()))
            }
            var result = ""
            var count = 0
            var space = false
            // The character after a space is upper-cased because space is set when a space is
            // copied, and count is 0 only for the first character.
            for (c in displayText) {
                if (count == 0 || space) {
                    result += Character.toUpperCase(c)
                } else if (c == ' ') {
                    result += c
                    space = true
                    continue
                } else {
                    result += c
                }
                space = false
                count++
            }
            return result
        }
        return ""
    }

    @Exclude
    private val TV_ACRONYMS = arrayOf("MLB", "NFL", "NBCSN", "NHL", "MLS", "SEC", "NBA", "BEIN", "ACC")

    /**
     * Reads text then value, the same order writeToParcel writes them; changing one order without
     * the other swaps the fields.
     */
    constructor(parcel: Parcel) : this() {
        text = parcel.readString()
        value = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(value)
    }


    companion object CREATOR : Parcelable.Creator<TvPackages> {
        override fun createFromParcel(parcel: Parcel): TvPackages {
            return TvPackages(parcel)
        }

        override fun newArray(size: Int): Array<TvPackages?> {
            return arrayOfNulls(size)
        }
    }

}
