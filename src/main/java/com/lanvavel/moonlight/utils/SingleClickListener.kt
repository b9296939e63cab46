/*
 * Forwards a click only when at least INTERVAL ms of elapsed realtime have passed since the last
 * click it forwarded.
 */
package com.lanvavel.moonlight.utils

import android.os.SystemClock
import android.view.View

/**
 * Click listener that ignores clicks coming less than [INTERVAL] ms after the last accepted one.
 */
class SingleClickListener(private val onSafeClick: (View) -> Unit) : View.OnClickListener {
    private var lastClickTime: Long? = null

    override fun onClick(view: View) {
        val now = SystemClock.elapsedRealtime()
        // Rejected clicks keep the old time, so clicks at 0, 600 and 1100 ms are forwarded at 0
        // and 1100.
        lastClickTime?.let { if (now - it < INTERVAL) return }
        lastClickTime = now
        onSafeClick(view)
    }

    companion object {
        const val INTERVAL = 1000L
    }
}
