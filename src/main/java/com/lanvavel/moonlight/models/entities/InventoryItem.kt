package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

// Only the primary constructor is parcelled; the body properties keep their defaults.
@Parcelize
open class InventoryItem : Parcelable {
    /**
     * With private setters, only InventoryItem's own code can change id and version.
     */
    var id: Int = 0
        private set
    var version: Int = 0
        private set
    val name: String = ""
    val security: String = ""
}
