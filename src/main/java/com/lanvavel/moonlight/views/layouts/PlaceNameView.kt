/*
 * Shows a place name as a banner that slides down by its own height, holds for three seconds, then
 * slides back to a small negative resting offset. A call to setPlaceName with openRequired set
 * starts showName, which drives both phases through the one shared animator field. The second
 * phase is started from the first phase's end callback.
 */
package com.lanvavel.moonlight.views.layouts

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.lanvavel.moonlight.R

@SuppressLint("SetTextI18n")
/**
 * View that appears when user move to a new place
 */
class PlaceNameView : TextView {

    var placeName = ""
        private set
    /**
     * Holds whichever phase is running, so showName can stop the current one.
     */
    private var animator: ObjectAnimator? = null
    private var bottomOffset: Float = 0f

    constructor(context: Context) : super(context) {
        this.setBackgroundResource(R.drawable.bg_place_name)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen._8sdp)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen._20sdp)
        this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        // Resting position is 4dp above the laid-out spot, in pixels; at density 2.0 this is -8f.
        this.bottomOffset = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setBackgroundResource(R.drawable.bg_place_name)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen._8sdp)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen._20sdp)
        this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        this.bottomOffset = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.setBackgroundResource(R.drawable.bg_place_name)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen._8sdp)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen._20sdp)
        this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        this.bottomOffset = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
    }

    /** Animate the display of the view */
    private fun showName() {
        this.text = placeName
        // Listeners are removed before cancel because cancelling also triggers onAnimationEnd,
        // which would otherwise start a slide-back over the new run.
        this.animator?.removeAllListeners()
        this.animator?.cancel()
        // Deferred with post, so height is read after the text change rather than in the same
        // call.
        post(object : Runnable {
            override fun run() {

                // Starting from the current translationY lets an interrupted slide continue from
                // where it stopped instead of jumping.
                animator = ObjectAnimator.ofFloat(this@PlaceNameView, View.TRANSLATION_Y, this@PlaceNameView.translationY, height.toFloat())

                animator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                        // Nothing
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // Replaces the field with the slide-back phase, from the lowered position
                        // to bottomOffset after a 3000 ms delay.
                        animator = ObjectAnimator.ofFloat(this@PlaceNameView, View.TRANSLATION_Y, this@PlaceNameView.translationY, bottomOffset)
                        animator?.startDelay = 3000L
                        animator?.start()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        // Nothing
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        // Nothing
                    }
                })
                animator?.start()
            }
        })
    }

    /**
     * With openRequired false, the name is only stored and the text shown is left unchanged.
     */
    fun setPlaceName(placeName: String, openRequired: Boolean = false) {
        this.placeName = placeName
        if (openRequired) {
            showName()
        }
    }
}
