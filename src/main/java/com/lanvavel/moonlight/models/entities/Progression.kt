/*
 * Describes a player's position in a storyline: season, episode, whether it is a spin-off or
 * special, and a percentage. It parcels this field by field. The private Parcel constructor reads
 * values in exactly the order writeToParcel writes them, so adding or reordering a field means
 * changing both.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class Progression(
    val storylineId: Int = 0,
    val storylineName: String = "",
    val seasonId: String = "s1",
    val spinOff: Boolean = false,
    val nbEpisodes: Int = 0,
    val episodeId: Int = 0,
    val episodeName: String = "",
    val episodeSpecial: Boolean = false,
    val episodeNumber: Int = 0,
    val percentage: Int = 0
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(storylineId)
            writeString(storylineName)
            writeString(seasonId)
            writeInt(if (spinOff) 1 else 0)
            writeInt(nbEpisodes)
            writeInt(episodeId)
            writeString(episodeName)
            writeInt(if (episodeSpecial) 1 else 0)
            writeInt(episodeNumber)
            writeInt(percentage)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Progression> {
        override fun createFromParcel(parcel: Parcel): Progression {
            return Progression(parcel)
        }

        override fun newArray(size: Int): Array<Progression?> {
            return arrayOfNulls(size)
        }
    }
}
