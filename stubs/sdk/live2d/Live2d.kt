// Stand-in for the Live2D renderer: keeps the characters the story shows (model, position,
// expression, motion, loaded or released) and draws one solid placeholder shape for each loaded one.
package com.lanvavel.moonlight.live2d

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.properties.Delegates

object Live2dDefine {
    const val PRIORITY_IDLE = 1
}

/** One character: [directory] holds its model files, [name] is the model's name. */
class CharacterModel internal constructor(val directory: String, val name: String, private val manager: CharactersManager) {
    /** Centre, in percent of the view's width and height. */
    var x by Delegates.observable(50f) { _, _, _ -> manager.redraw() }
    var y by Delegates.observable(50f) { _, _, _ -> manager.redraw() }
    var height by Delegates.observable(100f) { _, _, _ -> manager.redraw() }
    var isLoaded = true
        internal set
    var expression: String? = null
        private set
    var motionGroup: String? = null
        private set
    var motionPriority = 0
        private set

    fun setExpression(name: String) {
        expression = name
    }

    fun startRandomMotion(group: String, priority: Int) {
        motionGroup = group
        motionPriority = priority
    }
}

class CharactersManager {
    private val loaded = LinkedHashMap<String, CharacterModel>()
    private var view: CharactersView? = null
    var isResumed = false
        private set

    /** A copy, so callers may remove models while going through it. */
    val models: List<CharacterModel> get() = loaded.values.toList()

    fun createView(activity: Activity) = CharactersView(activity, this).also { view = it }

    fun addModel(directory: String, name: String) = CharacterModel(directory, name, this).also {
        loaded[name] = it
        redraw()
    }

    fun getModel(name: String) = loaded[name]

    fun removeModel(name: String) {
        loaded.remove(name)
        redraw()
    }

    fun releaseModel() {
        loaded.values.forEach { it.isLoaded = false }
        redraw()
    }

    fun reload() {
        loaded.values.forEach { it.isLoaded = true }
        redraw()
    }

    fun onResume() {
        isResumed = true
    }

    fun onPause() {
        isResumed = false
    }

    internal fun redraw() {
        view?.postInvalidate()
    }
}

/** Draws the place background, then a solid rounded shape per loaded character, coloured from its name. */
class CharactersView internal constructor(context: Context, private val manager: CharactersManager) : View(context) {
    var backgroundBitmap: Bitmap? = null
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setBackground(bitmap: Bitmap?) {
        backgroundBitmap = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        backgroundBitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
        manager.models.filter { it.isLoaded }.forEach { model ->
            val h = height * 0.8f
            val cx = width * model.x / 100
            val cy = height * model.y / 100
            paint.color = Color.HSVToColor(floatArrayOf((model.name.hashCode() and 0xffff) % 360f, 0.5f, 0.8f))
            canvas.drawRoundRect(RectF(cx - h / 6, cy - h / 2, cx + h / 6, cy + h / 2), h / 12, h / 12, paint)
        }
    }
}
