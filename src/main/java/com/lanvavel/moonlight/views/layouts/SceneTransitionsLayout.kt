/*
 * Shows a vertical list of tappable dialog responses, one inflated row per Dialog, and reports the
 * row the user lifts a finger on. setDialogs stores the models and calls showResponses, which
 * rebuilds the rows and schedules their background animations to start after ten seconds. The
 * layout is its own touch listener: down and move stop the animation and mark the row under the
 * finger selected, and up passes that row and its id to onTransitionSelectedListener, then
 * reschedules the animation. The views list mirrors the child rows and is shared by the animation,
 * hit-test and selection code.
 */
package com.lanvavel.moonlight.views.layouts

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.Dialog
import com.lanvavel.moonlight.models.entities.PlayerData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.get

class SceneTransitionsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnTouchListener, KoinComponent {
    /**
     * Row under the latest touch, or null when the touch missed every row; set by selectResponse.
     */
    var lastResponse: View? = null
    /**
     * Setting this rebuilds the rows at once; with no dialogs set yet, that shows the single close
     * row.
     */
    var isMultipleBubbles: Boolean = false
        set(value) {
            field = value
            showResponses()
        }

    private val mPlayerData: PlayerData = get()

    private val views: ArrayList<View> = ArrayList()

    var models: List<Dialog>? = null
        private set

    private var animationCoroutineJob: Job? = null

    private var responsePadding: Int = 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // This layout's left offset in its parent becomes the left padding of rows built by later
        // showResponses calls; existing rows keep their old padding.
        responsePadding = left
    }

    fun showResponses() {
        clean()
        isEnabled = true

        val models = ArrayList<Dialog>()

        this.models?.let { models.addAll(it) }

        // Null or empty models give one close row with id -1, and multiple-bubbles mode collapses
        // any non-empty list to one next row with id -2. In both cases a single row is shown, so
        // it gets the grey background and no letter.
        if (models.size == 0) {
            val dummy = Dialog()
            dummy.id = -1
            dummy.response = context.getString(R.string.talk_close)
            models.add(dummy)
        } else if (isMultipleBubbles) {
            val dummy = Dialog()
            dummy.id = -2
            dummy.response = context.getString(R.string.talk_next)
            models.clear()
            models.add(dummy)
        }

        for (model in models) {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_response, this, false)

            // The Dialog id is read back from this tag on touch up.
            view.tag = model.id

            addView(view)

            val responseLayout = view.findViewById<ConstraintLayout>(R.id.dialog_response_layout)
            responseLayout.setPadding(responsePadding, responseLayout.paddingTop, responseLayout.paddingRight, responseLayout.paddingBottom)

            val index = view.findViewById<TextView>(com.lanvavel.moonlight.beliath.R.id.dialog_response_index)
            if (models.size > 1) {
                // Rows are lettered by position: with three models, the second is 'A'.code + 1,
                // shown as "B. ".
                val c = ('A'.code + models.indexOf(model)).toChar()

                index.text = "$c. "
            } else {
                // A single response gets the plain grey background
                view.setBackgroundResource(R.drawable.dialog_response_background_grey)
            }

            val response = view.findViewById<TextView>(R.id.dialog_response_response)
            // Trailing newlines are stripped, the placeholder becomes the player's first name or
            // nothing, and the cleaned text is written back into the model.
            var rspTxt = model.response.replace("\n+$".toRegex(), "")
            rspTxt = rspTxt.replace("{\$PSEUDO}", mPlayerData.session.user.firstname ?: "")
            model.response = rspTxt
            response.text = model.response

            views.add(view)
        }

        startAnimation(delay = 10000)
    }

    fun startAnimation(delay: Long = -1) {
        this.stopAnimation()

        // A positive delay launches a main-thread coroutine that calls this again with no delay;
        // stopAnimation has already cancelled any earlier pending job, so only one timer is
        // pending.
        if (delay > 0) {
            this.animationCoroutineJob = GlobalScope.launch(Dispatchers.Main) {
                kotlinx.coroutines.delay(delay)
                startAnimation()
            }
              return
        }

        // Only rows whose StateListDrawable is currently showing an AnimationDrawable animate;
        // other rows are skipped.
        for (view in this.views) {
            val animation = ((view.background as? StateListDrawable)
                    ?.current as? AnimationDrawable)?.apply {
                setEnterFadeDuration(450)
                setExitFadeDuration(450)
            }
            animation?.start()
        }
    }

    fun stopAnimation() {
        animationCoroutineJob?.cancel()

        for (view in this.views) {
            val animation = ((view.background as? StateListDrawable)
                    ?.current as? AnimationDrawable)?.apply {
                setEnterFadeDuration(1)
                setExitFadeDuration(1)
            }
            animation?.stop()
            // Each row returns to its first frame after any pending start is cancelled.
            animation?.selectDrawable(0)
        }
    }

    private fun selectResponse(x: Int, y: Int) {
        var dy = this.paddingTop

        this.lastResponse = null

        for (v in this.views) {
            val params = v.layoutParams as LinearLayout.LayoutParams

            // Rows are walked top to bottom, with dy starting at the top padding and growing by
            // each row's height plus margins. With top padding 10 and rows 50 high with 5 px
            // margins, y=70 falls outside the first band (10 to 70, exclusive) and matches the
            // second.
            if (x > 0 && x < v.width && y > dy && y < dy + v.height + params.topMargin + params.bottomMargin) {
                lastResponse = v
                break
            }
            dy += v.height + params.topMargin + params.bottomMargin
        }
    }

    private fun colorResponse() {
        for (v in this.views) {
            v.isSelected = false
        }

        lastResponse?.isSelected = true
    }

    /**
     * Children and views are cleared together so they stay in step.
     */
    protected fun clean() {
        this.removeAllViews()
        this.views.clear()
    }

    fun setDialogs(dialogs: List<Dialog>?) {
        models = dialogs

        this.clean()

        // Null dialogs leave the layout empty, unlike showResponses, which would add the close
        // row.
        if (dialogs != null) {
            showResponses()
        }
    }

    /**
     * The id is 0 when the tag is not an Int.
     */
    var onTransitionSelectedListener: (response: View, id: Int) -> Unit = { response, id -> }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // After a choice, touches are consumed but ignored until showResponses re-enables the
        // layout.
        if (!isEnabled) {
            return true
        }

        val x = event.x.toInt()
        val y = event.y.toInt()

        when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    stopAnimation()
                    selectResponse(x, y)
                    colorResponse()
                }
                MotionEvent.ACTION_UP -> {
                    if (this.lastResponse != null) {
                        isEnabled = false
                        onTransitionSelectedListener(this.lastResponse!!, lastResponse?.tag as? Int ?: 0)
                    }

                    startAnimation(delay = 10000)
                }
            }

            return true
        }

    init {
        // The layout listens to its own touches, so event coordinates are relative to it.
        this.setOnTouchListener(this)
        orientation = VERTICAL
    }
}
