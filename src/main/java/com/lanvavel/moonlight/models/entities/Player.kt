/*
 * Holds a player's id, name, avatar and per-storyline currencies, and flattens them into an
 * Android Parcel and back. writeToParcel emits id, name, avatar, the map size, then each key
 * followed by that Currencies' own parcel data. The private Parcel constructor reads in that same
 * order, so the two must change together.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class Player(
    val id: Int = 0,
    val name: String? = "",
    var avatar : Int = 0,
    val storylinesCurrencies: MutableMap<Int, Currencies> = hashMapOf()
) : Parcelable {

    /**
     * The currencies of storyline 3; null when the map has no entry for it.
     */
    val wallet: Currencies?
        get() = storylinesCurrencies[3]

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        mutableMapOf<Int, Currencies>().apply {
            // The count written by writeToParcel says how many key/value pairs follow; for
            // example, size 2 reads int, Currencies, int, Currencies.
            val size = parcel.readInt()
            repeat(size) {
                val key = parcel.readInt()
                val value = Currencies.CREATOR.createFromParcel(parcel)
                put(key, value)
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeString(name)
            writeInt(avatar)
            writeInt(storylinesCurrencies.size)
            for ((key, value) in storylinesCurrencies) {
                writeInt(key)
                // Each Currencies writes its fields inline right after its key, which is where
                // Currencies.CREATOR.createFromParcel in the constructor expects them.
                value.writeToParcel(parcel, 0)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Player> {
        override fun createFromParcel(parcel: Parcel): Player {
            return Player(parcel)
        }

        override fun newArray(size: Int): Array<Player?> {
            return arrayOfNulls(size)
        }
    }

}
