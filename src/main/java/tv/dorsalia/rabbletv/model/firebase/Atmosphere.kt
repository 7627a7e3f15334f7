/*
 * A Parcelable pair of text and value strings, where display turns value into a readable title.
 * The Parcel constructor reads the two strings in the same order that writeToParcel writes them.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class Atmosphere(): Parcelable {
    var text: String? = null
    var value: String? = null

    constructor(parcel: Parcel) : this() {
        text = parcel.readString()
        value = parcel.readString()
    }

    fun display() : String {
        value?.let { value ->
            var title = ""
            var blank = false
            var first = false

            // Hyphens become spaces, then the first character and each character after a space is
            // upper-cased while the rest are kept as they are, so "live-music" gives "Live Music".
            value.replace("-"," ").forEach { char ->
                if (first && !blank) {
                    blank = char == ' '
                    title += char
                }
                else {
                    first = true
                    title += char.toUpperCase()
                    blank = false
                }
            }

            return title
        }

        // A null value gives an empty string.
        return ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Atmosphere> {
        override fun createFromParcel(parcel: Parcel): Atmosphere {
            return Atmosphere(parcel)
        }

        override fun newArray(size: Int): Array<Atmosphere?> {
            return arrayOfNulls(size)
        }
    }
}
