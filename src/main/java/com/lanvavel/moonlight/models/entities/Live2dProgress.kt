/*
 * Observable data-binding state in which each public setter stores into its private backing field,
 * then notifies bound views through the matching generated BR id.
 */
package com.lanvavel.moonlight.models.entities

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.lanvavel.moonlight.BR

data class Live2dProgress(
    private var _active: Boolean = false,
    private var _downloadProgress: Int = 0,
    private var _unzipProgess: Int = 0
) : BaseObservable() {

    @get:Bindable var active: Boolean
        get() = _active
        set(active) {
            _active = active
            // Notifying after the store lets observers read the new value.
            notifyPropertyChanged(BR.active)
        }

    @get:Bindable var downloadProgress: Int
        get() = _downloadProgress
        set(downloadProgress) {
            _downloadProgress = downloadProgress
            notifyPropertyChanged(BR.downloadProgress)
        }

    @get:Bindable var unzipProgess: Int
        get() = _unzipProgess
        set(unzipProgress) {
            _unzipProgess = unzipProgress
            // The BR id follows the property name unzipProgess, so renaming the property changes
            // this id.
            notifyPropertyChanged(BR.unzipProgess)
        }
}
