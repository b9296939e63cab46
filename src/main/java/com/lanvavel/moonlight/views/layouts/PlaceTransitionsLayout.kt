package com.lanvavel.moonlight.views.layouts

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.lanvavel.moonlight.models.entities.Move
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.views.PlaceHoverView

class PlaceTransitionsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val placeHoverViews = ArrayList<PlaceHoverView>()
    /** The name and arrow of the hover view last pressed, which PlaceHoverView sets. */
    var mCurrentViewHover: Pair<View, View>? = null

    fun setTransitions(moves: List<Move>, mStoryViewModel: StoryViewModel) {
        // Clears the previous views and hover views so repeated calls do not stack transitions.
        this.removeAllViews()
        this.placeHoverViews.clear()

        // Add new boomerangs
        moves.forEach { move ->
            this.placeHoverViews.add(PlaceHoverView(context, move, mStoryViewModel, this))
        }
    }

    /** Enable/Disable all children items */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only direct children are updated.
        (0 until childCount).forEach { getChildAt(it).isEnabled = enabled }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only update positions when the layout changed
        if (!changed)
            // Hover views are repositioned only when the size or position changed.
            return
        // Update boomerang positions
        this.placeHoverViews.forEach { it.updatePosition() }
    }

    init {
        this.setOnTouchListener { view, event ->
            // When the finger is lifted outside the boomerang, hide boomerang and consume the event

            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    val outRect = Rect()
                    mCurrentViewHover?.first?.getHitRect(outRect)
                    // With no hover view the rect stays empty, so contains is false and the
                    // null-safe calls do nothing.
                    if (!outRect.contains(event.x.toInt(), event.y.toInt())) {
                        mCurrentViewHover?.first?.visibility = GONE
                        mCurrentViewHover?.second?.visibility = GONE
                    }
                }
            }

            // The touch is always consumed, so it never reaches views behind this layout.
            return@setOnTouchListener true
        }

        // Lets children draw outside this layout's bounds.
        this.clipChildren = false
    }

}
