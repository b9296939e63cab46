/*
 * Keeps each view's animated drawable in step with one flag shared by all instances. A new view
 * registers itself in a weak map, loads the flag from the app preference through Koin and applies
 * it. A new drawable gets the same treatment, and setAnimated changes the flag and reapplies it to
 * every registered view.
 */
package com.lanvavel.moonlight.views

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.lanvavel.moonlight.managers.AppManager
import org.koin.core.KoinComponent
import org.koin.core.get
import java.util.WeakHashMap

/**
 * Image view that plays its animated drawable only while animations are enabled (the
 * "animation_key" preference); otherwise it shows the first frame.
 */
class GlorifiedGIFView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), KoinComponent {

    init {
        views[this] = Unit
        // Each new view reloads the shared flag from the stored preference; views created earlier
        // pick up the value at their next updateAnimation.
        animated = get<AppManager>().getPref("animation_key", true) as Boolean
        updateAnimation()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateAnimation()
    }

    private fun updateAnimation() {
        // A drawable that is not Animatable, or a null drawable, is left untouched.
        val animation = drawable as? Animatable ?: return
        if (animated) {
            animation.start()
        } else {
            // Only an AnimationDrawable is reset to its first frame; other Animatables stop where
            // they are.
            animation.stop()
            (animation as? AnimationDrawable)?.selectDrawable(0)
        }
    }

    companion object {
        private var animated = true
        /**
         * Weak keys drop views once nothing else holds them, and the Unit values make the map a
         * set.
         */
        private val views = WeakHashMap<GlorifiedGIFView, Unit>()

        /** Starts or stops the animation of every living view. */
        fun setAnimated(animated: Boolean) {
            this.animated = animated
            views.keys.forEach { it.updateAnimation() }
        }
    }
}
