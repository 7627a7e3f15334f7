/*
 * Holds a fan count for one team and parcels it. Both fields are nullable, and the count is
 * written with writeValue, so a missing count survives a parcel round trip as null rather than
 * becoming 0.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class TeamStat() : Parcelable {
    var fanCount: Int? = null
    var team: Team? = null

    constructor(parcel: Parcel) : this() {
        // readValue returns the boxed Int, or null when writeValue wrote null; as? keeps that
        // null.
        fanCount = parcel.readValue(Int::class.java.classLoader) as? Int
        team = parcel.readParcelable(Team::class.java.classLoader)
    }

    /**
     * Sets both fields, so instances from this constructor never hold null values.
     */
    constructor(team: Team, fanCount: Int) : this() {
        this.team = team
        this.fanCount = fanCount
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TeamStat> {
        override fun createFromParcel(parcel: Parcel): TeamStat {
            return TeamStat(parcel)
        }

        override fun newArray(size: Int): Array<TeamStat?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(fanCount)
        parcel.writeParcelable(team, flags)
    }

    override fun toString(): String {
        return "TeamStat(fanCount=$fanCount, team=$team)"
    }
}
