// Stand-in for the jaygoo RangeSeekBar widget (single-thumb use): a track and a thumb moved by touch.
// Its range is android:min..android:max from the layout (0..100 if unset).
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

interface OnRangeChangedListener {
    fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean)
    fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean)
    fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean)
}

/** One thumb of a RangeSeekBar. */
class SeekBar {
    var progress = 0f
        internal set
}

class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    val leftSeekBar = SeekBar()
    private var min = 0f
    private var max = 100f
    private var listener: OnRangeChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The range comes from android:max and android:min here, while the jaygoo widget reads its own
     * rsb_min and rsb_max layout attributes instead.
     */
    init {
        // obtainStyledAttributes needs the attribute ids in ascending order: max < min.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.max, android.R.attr.min)).apply {
            max = getFloat(0, max)
            min = getFloat(1, min)
            recycle()
        }
        leftSeekBar.progress = min
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener) {
        this.listener = listener
    }

    fun setProgress(value: Float) = moveTo(value, false)

    private fun moveTo(value: Float, isFromUser: Boolean) {
        leftSeekBar.progress = value.coerceIn(min, max)
        listener?.onRangeChanged(this, leftSeekBar.progress, leftSeekBar.progress, isFromUser)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val track = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        val value = min + (event.x - paddingLeft) / track * (max - min)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this, true)
                moveTo(value, true)
            }
            MotionEvent.ACTION_MOVE -> moveTo(value, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) moveTo(value, true)
                listener?.onStopTrackingTouch(this, true)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val x = left + (right - left) * if (max > min) (leftSeekBar.progress - min) / (max - min) else 0f
        paint.strokeWidth = height / 8f
        paint.color = Color.GRAY
        canvas.drawLine(left, cy, right, cy, paint)
        paint.color = Color.rgb(176, 24, 48)
        canvas.drawLine(left, cy, x, cy, paint)
        canvas.drawCircle(x, cy, height / 3f, paint)
    }
}
