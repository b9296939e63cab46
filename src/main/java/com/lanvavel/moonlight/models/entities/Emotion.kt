/*
 * A Parcelable data class that writes its fields as id, version, security, npc, then live2d. It
 * reads them back in the same order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * How an NPC looks in a scene: the emotion image (id, security, version) and, when the NPC has
 * one, its Live2D model with expression and motions.
 */
data class Emotion(
    val id: Int = 0,
    val version: Int = 0,
    val security: String = "",
    val npc: Npc = Npc(),
    val live2d: Live2D? = null
) : Parcelable {

    /**
     * The read order must match writeToParcel. The non-null asserts hold because security and npc
     * are non-null types when written. live2d may come back as null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readParcelable<Npc>(Npc::class.java.classLoader)!!,
        parcel.readParcelable<Live2D>(Live2D::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(version)
        parcel.writeString(security)
        parcel.writeParcelable(npc, flags)
        // A null live2d is written so that it reads back as null.
        parcel.writeParcelable(live2d, flags)
    }

    /**
     * No file descriptors are held, so this is 0.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Emotion> {
        override fun createFromParcel(parcel: Parcel) = Emotion(parcel)

        override fun newArray(size: Int): Array<Emotion?> = arrayOfNulls(size)
    }
}
