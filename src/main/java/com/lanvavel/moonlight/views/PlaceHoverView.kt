/*
 * Puts a tappable marker for one Move on a RelativeLayout, with a name label and a small arrow
 * that it places above itself on the same parent. The constructor builds the children and adds the
 * label, the arrow and itself to the parent. It then sizes itself with updatePosition, places the
 * label and arrow once layout is done, fades the marker in and starts a looping highlight pulse.
 * Touches on the inner MoveImageView drive it. A press shows the label and stops the pulse, a
 * release away from the marker hides the label, and a click asks the StoryViewModel to move to the
 * destination place.
 */
package com.lanvavel.moonlight.views

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.Move
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.views.layouts.PlaceTransitionsLayout

class PlaceHoverView : RelativeLayout
{
    private val mMove : Move
    private val mStoryViewModel : StoryViewModel
    private val parentView : RelativeLayout
    private val placeTransitionImage : MoveImageView
    private val placeTransitionArrow : ImageView
    private val placeTransitionName : TextView

    private val placeTransitionHighlight : ImageView
    // Only startHighlightAnimation assigns this, and it cancels any earlier animator first.
    private var placeHighlightAnimation : ObjectAnimator? = null

    constructor(context: Context, mMove : Move, mStoryViewModel : StoryViewModel, parentView : RelativeLayout ) : super(context)
    {
        this.mMove = mMove
        this.mStoryViewModel = mStoryViewModel
        this.parentView = parentView

        placeTransitionArrow = ImageView( context )
        placeTransitionHighlight = ImageView( context )
        placeTransitionArrow.setImageResource(R.drawable.background_triangle_story_place_hover)
        placeTransitionName = TextView( context )

        placeTransitionName.apply {
            setBackgroundResource(R.drawable.background_container_story_place_hover)

            text = mMove.destinationPlace.name

            setPadding(
                context.resources.getDimensionPixelSize(R.dimen._6sdp),
                context.resources.getDimensionPixelSize(R.dimen._6sdp),
                context.resources.getDimensionPixelSize(R.dimen._6sdp),
                context.resources.getDimensionPixelSize(R.dimen._6sdp)
            )
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimensionPixelSize(R.dimen._10sdp).toFloat()
            )
            maxWidth = context.resources.getDimensionPixelSize(R.dimen._100sdp)
            maxLines = 50
        }
        var params = ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT )
        placeTransitionHighlight.setImageResource(R.drawable.move_highlight)
        placeTransitionHighlight.alpha = 0.0f
        addView( placeTransitionHighlight, params )
        // The three callbacks ignore the view they get and route press, release and click to this
        // marker's own handlers.
        placeTransitionImage = MoveImageView(context, { _ -> onPress() }, { _ -> onRelease() }, { _ -> onTouch() })

        placeTransitionImage.apply {
            adjustViewBounds = true
            setImageResource(R.drawable.move_image)
        }
        addView( placeTransitionImage, params )
        params = ViewGroup.LayoutParams( context.resources.getDimensionPixelSize(R.dimen._5sdp), context.resources.getDimensionPixelSize(R.dimen._5sdp) )

        this.parentView.addView( placeTransitionArrow, params )
        this.parentView.addView( placeTransitionName )
        // updatePosition casts layoutParams to RelativeLayout.LayoutParams, so it must run only
        // after this view has been added to the RelativeLayout parent.
        this.parentView.addView( this )
        updatePosition()

        clipToPadding = false
        clipChildren = false
        gravity = Gravity.CENTER

        placeTransitionImage.alpha = 0.0f
        placeTransitionArrow.visibility = View.INVISIBLE
        placeTransitionName.visibility = View.INVISIBLE
        // Widths are known only after layout, so the label and arrow are placed in a posted block.
        // The label is centred on the marker's middle. The arrow is centred under the label and
        // sits just above the marker, with the label on top of the arrow. Both are then hidden
        // until a press.
        post {
            placeTransitionArrow.rotation = 90.0f
            placeTransitionName.x = x + width / 2 - placeTransitionName.width / 2
            placeTransitionArrow.x = placeTransitionName.x - (placeTransitionArrow.width / 2) + placeTransitionName.width / 2
            placeTransitionArrow.y = y - placeTransitionArrow.height
            placeTransitionName.y = placeTransitionArrow.y - placeTransitionName.height
            placeTransitionArrow.visibility = View.GONE
            placeTransitionName.visibility = View.GONE
            placeTransitionImage.animate().alpha(1.0f).setDuration(1000).start()
        }
        startHighlightAnimation()
    }

    private fun startHighlightAnimation()
    {
        placeHighlightAnimation?.cancel()
        // The three keyframes are spread evenly, so the highlight grows from 0.9 to 2x and fades
        // out over the first 1750 ms of each 3500 ms cycle, then stays invisible. The overshoot
        // interpolator pushes values past each keyframe before settling.
        placeHighlightAnimation = ObjectAnimator.ofPropertyValuesHolder(
            placeTransitionHighlight,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.9f, 0.0f, 0.0f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 2.0f, 2.0f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 2.0f, 2.0f)
        )
        placeHighlightAnimation?.interpolator = OvershootInterpolator()
        // The 6000 ms start delay applies to the first start only, not to each repeat.
        placeHighlightAnimation?.startDelay = 6000
        placeHighlightAnimation?.duration = 3500
        placeHighlightAnimation?.repeatMode = ObjectAnimator.RESTART
        placeHighlightAnimation?.repeatCount = ObjectAnimator.INFINITE
        placeHighlightAnimation?.start()
    }

    private fun onPress()
    {
        placeTransitionArrow.visibility = View.VISIBLE
        placeTransitionName.visibility = View.VISIBLE
        placeTransitionArrow.bringToFront()
        placeTransitionName.bringToFront()
        (parentView as? PlaceTransitionsLayout)?.mCurrentViewHover = Pair(placeTransitionName, placeTransitionArrow)
        // The pulse stops on the first press. Only the constructor starts it, so it is not started
        // again.
        placeHighlightAnimation?.cancel()
        placeHighlightAnimation?.end()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A removed place view stops its endless highlight, which would otherwise keep it alive.
        placeHighlightAnimation?.cancel()
    }

    private fun onRelease()
    {
        placeTransitionArrow.visibility = View.GONE
        placeTransitionName.visibility = View.GONE
    }

    private fun onTouch() {
        // This runs from MoveImageView.performClick, which disables that view after the call.
        mStoryViewModel.move( mMove.destinationPlace.id )
    }

    fun updatePosition() {
        var relativeWidth = parentView.measuredWidth.toFloat()
        var relativeHeight = parentView.measuredHeight.toFloat()

        val screenRatio = relativeWidth / relativeHeight
        var heightExtra = 0.0f
        var widthExtra = 0.0f
        // Fit the parent to a 1.4814814 (1 / 0.675) width/height ratio and compute the overflow on each side
        if (screenRatio > 1.4814814f) {
            relativeHeight = 0.675f * relativeWidth
            heightExtra = (relativeHeight - parentView.measuredHeight) / 2.0f
        }
        if (screenRatio < 1.4814814f) {
            relativeWidth = relativeHeight * 1.4814814f
            widthExtra = (relativeWidth - parentView.measuredWidth) / 2.0f
        }

        (layoutParams as RelativeLayout.LayoutParams).let {
            // Worked example: for a 2000x1000 parent the ratio is 2, so relativeHeight becomes
            // 1350 and heightExtra 175. A move with y 50 then gets topMargin 675 - 175 = 500, the
            // parent's middle. When the ratio is exactly 1.4814814, both extras stay 0.
            it.width = ( mMove.width / 100.0f * relativeWidth ).toInt()
            it.height = ( mMove.height / 100.0f * relativeHeight ).toInt()
            it.topMargin = ( mMove.y / 100.0f * relativeHeight - heightExtra ).toInt()
            it.leftMargin = ( mMove.x / 100.0f * relativeWidth - widthExtra ).toInt()
        }
    }

    // The touchable marker image. It reports press, release and click through the lambdas given to
    // it, and scales itself to a fixed dimension resource.
    class MoveImageView : androidx.appcompat.widget.AppCompatImageView
    {
        val onPress : (view : View) -> Unit
        val onRelease : (view : View) -> Unit
        val clickAction : (view : View) -> Unit

        constructor(context: Context, onPress : (view : View) -> Unit, onRelease : (view : View) -> Unit, clickAction : (view : View) -> Unit ) : super(context) {
            this.onPress = onPress
            this.onRelease = onRelease
            this.clickAction = clickAction
        }

        override fun onTouchEvent(event: MotionEvent): Boolean
        {
            super.onTouchEvent(event)

            when (event.action)
            {
                // Consuming ACTION_DOWN is what makes this view receive the later MOVE and UP
                // events.
                MotionEvent.ACTION_DOWN -> {
                    bringToFront()
                    onPress(this)
                    isSelected = true
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Selection follows whether the finger is still inside the view's bounds.
                    isSelected = event.x > 0 && event.x < width && event.y > 0 && event.y < height
                }
                MotionEvent.ACTION_UP -> {
                    // An up counts as a click anywhere from the origin out to twice the width and
                    // height. With width 100, an up at x 150 clicks. A click does not call
                    // onRelease, so the label and arrow stay shown. An up outside that area hides
                    // them and re-enables the view.
                    if (event.x > 0 && event.x < width * 2 && event.y > 0 && event.y < height * 2) {
                        if ( this.isEnabled )
                            performClick()
                    } else {
                        onRelease(this)
                        this.isEnabled = true
                    }
                    isSelected = false
                    return true
                }
            }
            return false
        }

        override fun performClick(): Boolean {
            super.performClick()
            clickAction( this )
            // Disabling blocks further clicks until an up outside the accepted area sets isEnabled
            // back to true.
            this.isEnabled = false
            return true
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
        {
            super.onLayout(changed, left, top, right, bottom)
            // Scaling makes the drawn size match transition_img_size whatever size layout gave the
            // view. For example, a size of 48 on a width of 96 gives scaleX 0.5.
            if (changed) {
                context.resources.getDimensionPixelSize(R.dimen.transition_img_size).toFloat().let { size ->
                    scaleX = size / width
                    scaleY = size / height
                }
            }
        }
    }
}
