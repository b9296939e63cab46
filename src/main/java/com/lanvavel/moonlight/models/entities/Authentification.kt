package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * This class represents the authentication information.
 *
 * @property email The email address of the user.
 * @property emailChecked A boolean value indicating if the user's email address has been verified.
 */
data class Authentification(@SerializedName("email") val email: String? = null, @SerializedName("emailChecked") val emailChecked: Boolean? = null) : Parcelable {
    /**
     * Creates a new instance of the [Authentification] class from a [Parcel].
     *
     * @param parcel The parcel from which the [Authentification] object will be created.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), if (parcel.readInt() != 0) parcel.readInt() != 0 else null)

    /**
     * Describes the parcelable contents.
     *
     * @return Always returns 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the authentication information to the parcel.
     *
     * @param parcel The parcel to which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // email is nullable but is written with no flag. readString() returns null for it, and the
        // constructor does not apply !! to this field.
        parcel.writeString(email)
        // A presence flag precedes the value; a null value writes only the flag
        if (emailChecked != null) {
            parcel.writeInt(1)
            // The Boolean is stored as an int, 1 or 0, and any nonzero value reads back as true.
            parcel.writeInt(if (emailChecked) 1 else 0)
        } else {
            // Only the flag separates null from false: false writes 1 then 0, while null writes a
            // single 0.
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Authentification> {
        /**
         * Creates a new [Authentification] from a parcel.
         *
         * @param parcel The parcel containing the authentication information.
         * @return The created [Authentification] object.
         */
        override fun createFromParcel(parcel: Parcel): Authentification {
            return Authentification(parcel)
        }

        /**
         * Creates a new array of [Authentification] objects.
         *
         * @param size The size of the array to create.
         * @return The created array of [Authentification] objects.
         */
        override fun newArray(size: Int): Array<Authentification?> {
            return arrayOfNulls(size)
        }
    }
}
