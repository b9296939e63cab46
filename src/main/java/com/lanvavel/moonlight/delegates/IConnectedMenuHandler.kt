/*
 * Declares the single bank action, with the View parameter that android:onClick requires.
 */
package com.lanvavel.moonlight.delegates

import android.view.View

/**
 * Menu actions of a signed-in player, called by the layouts through android:onClick.
 */
interface IConnectedMenuHandler {
    fun openBank(view: View)
}
