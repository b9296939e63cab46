/*
 * Tracks whether the drop-down is showing so code can dismiss it. A click marks it open, regained
 * window focus marks it closed, and close() acts only while it is marked open.
 */
package com.lanvavel.moonlight.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner whose open drop-down can be closed from code.
 */
class ClosableSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.spinnerStyle
) : AppCompatSpinner(context, attrs, defStyleAttr) {
    /**
     * Set only by these overrides; the popup itself is never asked whether it is showing.
     */
    private var isOpen = false

    override fun performClick(): Boolean {
        isOpen = true
        return super.performClick()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // The window gets its focus back once the drop-down is gone.
        if (hasWindowFocus) isOpen = false
    }

    fun close() {
        if (!isOpen) return
        // Cleared before detaching, so a second close() returns early.
        isOpen = false
        // The spinner dismisses its showing popup when detached; nothing else closes it from outside.
        onDetachedFromWindow()
    }
}
