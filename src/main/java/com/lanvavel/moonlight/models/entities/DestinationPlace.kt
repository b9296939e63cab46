/*
 * Describes a destination by version, id, name, optional Episode and Sound, and a security string,
 * and parcels them. Each nullable nested object is preceded by an int presence flag (1 or 0), and
 * the Creator reads that flag to decide whether to call the nested type's CREATOR.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class DestinationPlace(
        val version: Int = 0,
        val id: Int = 0,
        val name: String = "",
        val episode: Episode? = Episode(),
        val sound: Sound? = Sound(),
        val security: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(version)
        writeInt(id)
        writeString(name)
        // The flag lets null survive the round trip: for a null episode, 0 is written and no
        // episode data follows.
        if (episode != null) {
            writeInt(1)
            // The nested object writes into this same parcel right after its flag, so its bytes
            // sit between the name and the sound flag.
            episode.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        if (sound != null) {
            writeInt(1)
            sound.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        writeString(security)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<DestinationPlace> {
        /**
         * Each flag is read immediately before its object. For example, if episode was null the
         * first flag reads 0, giving null, and the next readInt is already the sound flag.
         */
        override fun createFromParcel(source: Parcel): DestinationPlace = DestinationPlace(
                source.readInt(),
                source.readInt(),
                source.readString(),
                if (source.readInt() != 0) Episode.CREATOR.createFromParcel(source) else null,
                if (source.readInt() != 0) Sound.CREATOR.createFromParcel(source) else null,
                source.readString()
        )

        override fun newArray(size: Int): Array<DestinationPlace?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DestinationPlace> = Creator()
    }
}
