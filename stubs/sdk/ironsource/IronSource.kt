// Stand-in for the IronSource mediation SDK: shows no ads, only keeps whether the app's screen is resumed.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {
    var isResumed = false
        private set

    /**
     * Only records the state; the real IronSource.onResume also informs its mediated ad networks.
     */
    @JvmStatic
    fun onResume(activity: Activity) {
        isResumed = true
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        isResumed = false
    }
}
