package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents an actor in a scene.
 *
 * @property id The unique identifier of the actor.
 * @property x The x-coordinate of the actor's position.
 * @property y The y-coordinate of the actor's position.
 * @property zIndex The z-index of the actor.
 * @property emotion The emotion associated with the actor.
 * @property scene The scene associated with the actor.
 */
data class Actor(
    val id: Int = 0,
    val x: Float = 0f,
    val y: Float = 0f,
    val zIndex: Int = 0,
    val emotion: Emotion = Emotion(),
    val scene: Scene? = null,
) : Parcelable {
    /**
     * Constructs an [Actor] object from a [Parcel].
     *
     * @param parcel The [Parcel] containing the actor's data.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        Emotion.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() != 0) Scene.CREATOR.createFromParcel(parcel) else null
    )

    /**
     * Describes the contents of the [Actor] object.
     *
     * @return 0 since there are no special objects in this parcelable.
     */
    override fun describeContents() = 0

    /**
     * Writes the [Actor] object to a [Parcel].
     *
     * @param parcel The [Parcel] to write the data into.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must mirror the Parcel constructor exactly: id, x, y, zIndex, emotion, then
        // the optional scene.
        parcel.writeInt(id)
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeInt(zIndex)
        // emotion is non-null and written with no presence flag, so the constructor reads its
        // fields unconditionally.
        emotion.writeToParcel(parcel, 0)
        // A null scene writes only a 0 flag. Otherwise a 1 comes before the scene's own fields,
        // which matches the readInt() != 0 check on read.
        scene?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<Actor> {
        /**
         * Creates an [Actor] object from a [Parcel].
         *
         * @param parcel The [Parcel] containing the actor's data.
         * @return The created [Actor] object.
         */
        override fun createFromParcel(parcel: Parcel): Actor {
            return Actor(parcel)
        }

        /**
         * Creates an array of [Actor] objects.
         *
         * @param size The size of the array to create.
         * @return The array of [Actor] objects.
         */
        override fun newArray(size: Int): Array<Actor?> {
            return arrayOfNulls(size)
        }
    }
}
