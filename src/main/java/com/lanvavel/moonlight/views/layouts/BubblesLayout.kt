/*
 * Shows a queue of story speech bubbles one at a time, typing each text out, and places the bubble
 * through two guidelines set from the Bubble's x and y percentages. setBubbles loads the queue and
 * shows its head; showNextBulle drops the current bubble and shows the new head, or hides the view
 * once no text is left. A long press on the text turns on drag mode, in which touches move the
 * bubble within the layout and write its new position back into the Bubble as percentages. Each
 * time the bubble moves or its text settles, its scroll view height is capped to the space below
 * it.
 */
package com.lanvavel.moonlight.views.layouts

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.models.entities.Bubble
import com.lanvavel.moonlight.models.entities.PlayerData
import com.hanks.htextview.typer.TyperTextView

import org.koin.core.KoinComponent

class BubblesLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : ConstraintLayout(context, attrs), View.OnTouchListener, KoinComponent {

    /**
     * Provides the first name put in place of the {$PSEUDO} placeholder.
     */
    private val mPlayerData: PlayerData = getKoin().get(PlayerData::class, null, null)

    /**
     * showNextBulle removes from this list, so the list given to setBubbles must support removal.
     */
    private var mBubbles: List<Bubble> = arrayListOf()
    private var mCurrentBubble : Bubble? = null

    private val mBubbleLayout: ConstraintLayout
    private val mBubbleView: ScrollView
    private val mBubbleText: TyperTextView
    private val mGuidelineX: Guideline
    private val mGuidelineY: Guideline

    /**
     * True from a long press on the text until the next ACTION_UP; while false, onTouch consumes
     * nothing.
     */
    private var mLongClickBubble = false

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_bubble, this, false).also {
            addView(it)
        }

        mBubbleLayout = findViewById(R.id.story_bubble_layout)
        mBubbleText = findViewById(R.id.storyl_bubble_text)
        mBubbleView = findViewById(R.id.story_bubble_scrollview)
        mGuidelineX = findViewById(R.id.story_x_guideline)
        mGuidelineY = findViewById(R.id.story_y_guideline)

        this.setOnTouchListener(this)
        initTextView()
    }

    private fun initTextView() {
        mBubbleText.setOnTouchListener(this)
        mBubbleText.setOnLongClickListener { v ->
            mLongClickBubble = true
            // A synthetic ACTION_DOWN at the scroll view's centre; after the offset and half-size
            // steps in onTouch it resolves to the bubble's current top-left, so the bubble is
            // selected without jumping.
            val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_DOWN, (mBubbleView.width / 2).toFloat(),
                    (mBubbleView.height / 2).toFloat(), 0)
            onTouch(v, event)
            false
        }
        val appManager: AppManager = getKoin().get(AppManager::class, null, null)
        // Preference speed_text, default 1: 1 sets typer speed 28, 2 sets 14, any other value sets
        // 5.
        when (appManager.getPref("speed_text", 1)) {
            1 -> mBubbleText.setTyperSpeed(28)
            2 -> mBubbleText.setTyperSpeed(14)
            else -> mBubbleText.setTyperSpeed(5)
        }

        // Height is recomputed only when the text's bounds really change.
        mBubbleText.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) calculateOptimalHeight()
        }

        // When typing finishes, position and height are applied again for the full text.
        mBubbleText.setAnimationListener {
            if (mCurrentBubble != null) {
                bubblePosition(mCurrentBubble!!)
                calculateOptimalHeight()
            }
        }
    }

    fun stopAnimateText() {
        // Jumps the typing animation to its end.
        mBubbleText.progress = 1f
    }

    private fun calculateOptimalHeight() {
        val location = IntArray(2)

        mBubbleView.getLocationInWindow(location)

        // Space left is the layout height minus the scroll view's window y; with a layout of 1000
        // and the view at 600, a 550-pixel text is capped at 400 and scrolls.
        val availableHeight = mBubbleLayout.height - location[1]
        val contentHeight = mBubbleText.height + mBubbleView.paddingTop + mBubbleView.paddingBottom

        if (availableHeight > contentHeight) mBubbleView.layoutParams.height = contentHeight
        else mBubbleView.layoutParams.height = availableHeight
    }

    fun setBubbles(bubbles: List<Bubble> = arrayListOf()) {
        mBubbles = bubbles

        // An empty list leaves the bubble already on screen.
        if (bubbles.isNotEmpty()) showBulle()
    }

    private fun showBulle() {
        // With an empty queue a default Bubble stands in, and the view is hidden when its text is
        // empty.
        val bubble = if (mBubbles.size > 0) mBubbles[0] else Bubble()

        mCurrentBubble = bubble

        mBubbleView.visibility = if (bubble.text.isNotEmpty()) View.VISIBLE else View.GONE

        mBubbleText.animateText(bubble.text.replace("{\$PSEUDO}", mPlayerData.session.user.firstname ?: ""))
        // Returns to wrap content so the previous bubble's height cap does not clip the new text.
        mBubbleView.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        bubblePosition(bubble)
    }

    fun showNextBulle() {
        mCurrentBubble?.let { (mBubbles as MutableCollection<Bubble>).remove(it) }

        showBulle()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Any touch on the text skips the typing, even outside drag mode.
        if (v == mBubbleText) {
            stopAnimateText()
            if (event.action == MotionEvent.ACTION_UP) calculateOptimalHeight()
        }

        if (!mLongClickBubble) return false

        // Adds the scroll view's offset so coordinates from the text match touches on the layout
        // itself.
        if (v == mBubbleText) event.setLocation(event.x + mBubbleView.x, event.y + mBubbleView.y)

        // Subtracting half the bubble size centres it under the finger: touch x 500 with width 200
        // gives left 400.
        val x = event.x.toInt() - mBubbleView.width / 2
        val y = event.y.toInt() - mBubbleView.height / 2

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mBubbleView.isSelected = true
                placeBubble(x.toFloat(), y.toFloat())

            }
            MotionEvent.ACTION_CANCEL -> placeBubble(x.toFloat(), y.toFloat())
            MotionEvent.ACTION_OUTSIDE -> placeBubble(x.toFloat(), y.toFloat())
            MotionEvent.ACTION_UP -> {
                mLongClickBubble = false
                mBubbleView.isSelected = false
                placeBubble(x.toFloat(), y.toFloat())
                calculateOptimalHeight()
            }
            MotionEvent.ACTION_MOVE -> placeBubble(x.toFloat(), y.toFloat())
            else -> return false
        }
        return true
    }

    private fun placeBubble(x: Float, y : Float) {
        var tempY = y
        var tempX = x

        // Clamps x to 0 through width minus bubble width and y to 0 through height minus
        // minHeight, which is 10 pixels without a current bubble.
        if (tempY < 0) tempY = 0f

        val minHeight = mCurrentBubble?.minHeight?.toInt() ?: 10

        if (tempX < 0) tempX = 0f
        if (tempX + mBubbleView.width > width) tempX = (width - mBubbleView.width).toFloat()
        if (tempY < 0) tempY = 0f
        if (tempY > height - minHeight) tempY = (height - minHeight).toFloat()

        mCurrentBubble?.run {
            // Stored as percent of the layout: x 400 in a width of 1000 gives 40.0.
            this.x = (tempX * 100 / width).toDouble()
            this.y = (tempY * 100 / height).toDouble()

            bubblePosition(this)
        }
    }

    private fun bubblePosition(bubble: Bubble) {

        println("POSITION Y = " + bubble.y)

        // Guidelines take a fraction from 0 to 1, so the percentages are divided by 100.
        mGuidelineX.setGuidelinePercent(bubble.x.toFloat() / 100)
        mGuidelineY.setGuidelinePercent(bubble.y.toFloat() / 100)

        // maxWidth needs the measured layout width, so the listener waits for a non-zero width,
        // sets maxWidth as bubble.maxWidth percent of it, then removes itself.
        mBubbleLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mBubbleLayout.width > 0) {
                    mBubbleText.maxWidth = (mBubbleLayout.width * (bubble.maxWidth / 100)).toInt()
                    mBubbleLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

}
