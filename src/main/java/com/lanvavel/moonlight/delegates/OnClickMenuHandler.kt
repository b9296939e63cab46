/*
 * Each method takes only the clicked View, the signature android:onClick needs to find a handler
 * on the activity by name.
 */
package com.lanvavel.moonlight.delegates

import android.view.View

/**
 * Option menu actions, called by the layouts through android:onClick.
 */
interface OnClickMenuHandler {
    fun openMenu(view: View)
    fun openCGU(view: View)
    fun openCredits(view: View)
    fun openLanguage(view: View)
    fun openSettings(view: View)
    fun openSupport(view: View)
    fun openFAQ(view: View)
}
