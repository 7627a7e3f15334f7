/*
 * Pairs one team with one fan and passes that pair between components as a Parcelable. Both
 * properties are lateinit, so reading either on an instance built with the no-arg constructor
 * before assignment throws UninitializedPropertyAccessException.
 */
package tv.dorsalia.rabbletv.model.firebase

import android.os.Parcel
import android.os.Parcelable

class TeamFan() : Parcelable {
    lateinit var team: Team
    lateinit var fan: Fan

    /**
     * The !! assertions throw NullPointerException if the parcel holds a null team or fan. The
     * read order, team then fan, must match writeToParcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(Team::class.java.classLoader)!!,
            parcel.readParcelable(Fan::class.java.classLoader)!!) {
    }

    constructor(team: Team, fan: Fan) : this() {
        this.team = team
        this.fan = fan
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TeamFan> {
        override fun createFromParcel(parcel: Parcel): TeamFan {
            return TeamFan(parcel)
        }

        override fun newArray(size: Int): Array<TeamFan?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(team, flags)
        parcel.writeParcelable(fan, flags)
    }

    override fun toString(): String {
        return "TeamFan(team=$team, fan=$fan)"
    }
}
