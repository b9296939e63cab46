// Stand-in for the hanks HTextView typer effect: a TextView that types its text one character at a
// time (typerSpeed milliseconds each) and tells its listener when the whole text shows.
package com.hanks.htextview.typer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.TextView

class TyperTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr) {
    fun interface AnimationListener {
        fun onAnimationEnd(hTextView: TyperTextView)
    }

    private var fullText: CharSequence = ""
    private var shown = 0
    private var typing = false
    private var typerSpeed = 100
    private var listener: AnimationListener? = null
    private val typer = Handler(Looper.getMainLooper())
    /**
     * Each step adds one character, and the speed changes only through setTyperSpeed; the hanks
     * view also reads typerSpeed and charIncrease (characters added per step) from layout
     * attributes.
     */
    private val step = Runnable { show(shown + 1) }

    /** Share of the text shown, 0..1; setting it shows that share and types on from there. */
    var progress: Float
        get() = if (fullText.isEmpty()) 1f else shown.toFloat() / fullText.length
        set(value) = show((value.coerceIn(0f, 1f) * fullText.length).toInt())

    private fun show(count: Int) {
        typer.removeCallbacks(step)
        shown = count
        text = fullText.subSequence(0, count)
        if (count < fullText.length) typer.postDelayed(step, typerSpeed.toLong())
        else if (typing) {
            typing = false
            listener?.onAnimationEnd(this)
        }
    }

    fun setTyperSpeed(speed: Int) {
        typerSpeed = speed
    }

    fun setAnimationListener(listener: AnimationListener) {
        this.listener = listener
    }

    fun animateText(text: CharSequence) {
        fullText = text
        typing = true
        progress = 0f
    }
}
