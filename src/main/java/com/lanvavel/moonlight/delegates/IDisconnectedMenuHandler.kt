/*
 * Declares the single openVampires action, with the View parameter that android:onClick handlers
 * take.
 */
package com.lanvavel.moonlight.delegates

import android.view.View

/**
 * Menu actions open to every player, signed in or not, called by the layouts through android:onClick.
 */
interface IDisconnectedMenuHandler {
    fun openVampires(view: View)
}
