/*
 * Shows a place background with NPC actors standing in it, drawn either as static NpcView children
 * or as Live2D models run by CharactersManager. Both child layers are created in init, and the
 * Live2D layer only exists when the context is an ApplicationActivity. setActors sorts the actors
 * and fills one layer while clearing the other; changing useLive2dActors reruns it with the stored
 * actors. The host forwards onResume, onPause and onDestroy, and onLayout repositions both layers
 * when the bounds change.
 */
package com.lanvavel.moonlight.views.layouts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.live2d.CharacterModel
import com.lanvavel.moonlight.live2d.CharactersManager
import com.lanvavel.moonlight.live2d.CharactersView
import com.lanvavel.moonlight.live2d.Live2dDefine
import com.lanvavel.moonlight.live2d.utils.FileManager
import com.lanvavel.moonlight.models.entities.Actor
import com.lanvavel.moonlight.models.entities.Place
import com.lanvavel.moonlight.utils.ImageHandler
import com.lanvavel.moonlight.utils.realBackgroundSize
import com.lanvavel.moonlight.views.NpcView
import com.google.gson.internal.LinkedHashTreeMap
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.koin.ext.getFullName
import java.util.Collections

@SuppressLint("CheckResult")
class NpcsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var staticsLayout: ConstraintLayout? = null
    private var l2dCharacterLayout: CharactersView? = null
    private var isSpecialEpisode = false
    private var charactersManager: CharactersManager? = null

    /**
     * Static views keyed by actor.emotion.npc.id, one per NPC; addStatic, removeStatic and
     * clearStatic keep this map in step with the children of staticsLayout.
     */
    private val views = LinkedHashTreeMap<Int, NpcView>()

    var useLive2dActors = false
        set(value) {
            // Stored as false whenever isSpecialEpisode is set, so the static path is used;
            // setActors then switches the current actors to the new mode at once.
            field = value && !isSpecialEpisode
            setActors(actors)
        }
    private var place: Place? = null
    private var actors: List<Actor>? = null
    /**
     * Kept in a field because Picasso holds a Target only weakly, so a local object could be
     * collected before the image arrives.
     */
    private val live2DBackgroundTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            l2dCharacterLayout?.setBackground(bitmap)
        }

        override fun onBitmapFailed(e: java.lang.Exception, errorDrawable: Drawable?) {
            Log.e(NpcsLayout::class.getFullName(), e.message, e)
        }

        // The placeholder is the blurred old background from setPlaceBackground; a non-bitmap or
        // null placeholder clears the Live2D background.
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            val background = (placeHolderDrawable as? BitmapDrawable)?.bitmap
            l2dCharacterLayout?.setBackground(background)
        }
    }

    /**
     * The Live2D layer is added first, so the static layer, added later, draws above it.
     */
    init {
        addLive2DLayout()
        addStaticLayout()
    }

    fun onResume() {
        setActors(actors)
        charactersManager?.onResume()
        charactersManager?.reload()
    }

    fun onPause() {
        charactersManager?.onPause()
        charactersManager?.releaseModel()
    }

    /**
     * Removes every model before pausing and releasing the manager.
     */
    fun onDestroy() {
        charactersManager?.models?.forEach { model ->
            charactersManager?.removeModel(model.name)
        }
        charactersManager?.onPause()
        charactersManager?.releaseModel()
    }

    fun setPlace(place: Place) {
        // The background reloads only when the place id changes, and this.place is assigned
        // afterwards because setPlaceBackground reads the old place to decide on the blurred
        // placeholder.
        if (this.place?.id != place.id) {
            setPlaceBackground(place)
        }
        this.place = place
    }

    fun setActors(actors: List<Actor>?) {
        this.actors = actors

        // A null or empty list clears both layers.
        if (actors.isNullOrEmpty()) {
            clearStatic()
            clearLive2D()
            return
        }

        // Sorts the caller's list in place, so later passes see the actors in ActorComparator
        // order.
        Collections.sort(actors, ActorComparator)
        if (useLive2dActors) {
            setLive2dActors(actors)
            clearStatic()
            return
        }

        setStaticActors(actors)
        clearLive2D()
    }

    private fun setPlaceBackground(place: Place?) {
        place ?: return

        val resources = this.resources
        // Screens at or above DENSITY_HIGH (240 dpi) load the high image set.
        val folder = if (resources.displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            "high"
        } else {
            "normal"
        }

        val callback = ImageHandler
                .getSharedInstance(context)
                .load(
                        ImageHandler.formatedJPG(ImageHandler.ImageMLType.PLACE, "web", folder, place.id, place.security, place.version)
                )
                .noFade()

        // Resizing happens only once the view has a size, growing one side to a 1.48 ratio before
        // the center crop; e.g. 1000x500 gives ratio 2 > 1.48, so resize(1000, 675) since 1000 /
        // 1.48 = 675.7.
        if (width > 0 && height > 0) {
            val ml = width / height.toFloat()
            if (ml > 1.48f) {
                callback.resize(width, (width / 1.48f).toInt())
            } else if (ml < 1.48f) {
                callback.resize((height * 1.48f).toInt(), height)
            } else {
                callback.resize(width, height)
            }
            callback
                    .centerCrop()
        }

        // When switching from an existing place, the current Live2D background is blurred with
        // radius 25 and shown as the placeholder while the new one loads.
        if (this.place != null && this.place?.id != place.id) {
            if (l2dCharacterLayout?.backgroundBitmap != null) {
                l2dCharacterLayout?.isActivated = false
                callback.placeholder(
                        BitmapDrawable(context.resources, ImageHandler.fastBlur(context, l2dCharacterLayout?.backgroundBitmap,
                                25)
                        )
                )
            }
        }

        callback.into(live2DBackgroundTarget)
    }

    private fun addStaticLayout() {
        staticsLayout = addViewToLayout(ConstraintLayout(context))
    }

    private fun addStatic(actor: Actor): NpcView {
        val view = NpcView(context, actor, staticsLayout)
        staticsLayout?.addView(view)
        views[actor.emotion.npc.id] = view
        return view
    }

    /**
     * Linear search over the views, matching by NPC id.
     */
    private fun containsStatic(actor: Actor): NpcView? {
        return views.values.find { view ->
            return@find view.actor?.emotion?.npc?.id == actor.emotion.npc.id
        }
    }

    private fun removeStatic(npc: Actor?) {
        views.remove(npc?.emotion?.npc?.id)?.apply {
            staticsLayout?.removeView(this)
        }
    }

    private fun clearStatic() {
        staticsLayout?.removeAllViews()
        views.clear()
    }

    private fun setStaticActors(actors: List<Actor>) {
        if (actors.isEmpty()) {
            clearStatic()
            return
        }

        // The same NPC appearing twice: rebuild the static views from scratch
        val duplicate = (actors).any { actor ->
            (actors).filter { it.emotion.npc.id == actor.emotion.npc.id }.size > 1
        }
        if (duplicate) {
            clearStatic()
        }

        // Collects every NPC id in the new list, so that views whose id is absent can be removed
        // afterwards.
        val ids = ArrayList<Int>()
        (actors).forEach { actor ->
            val npc = containsStatic(actor)
            if (npc == null) {
                addStatic(actor)
            } else {
                // An existing view gets the new actor only when its current emotion is known and
                // differs; otherwise it is reused unchanged.
                if (npc.actor?.emotion != null && npc.actor?.emotion != actor.emotion) {
                    npc.actor = actor
                }
            }
            ids.add(actor.emotion.npc.id)
        }

        // Keys are filtered into a new list first, so removeStatic does not change the map while
        // its keys are being iterated.
        views.keys.filter {
            !ids.contains(it)
        }.forEach {
            removeStatic(views[it]?.actor ?: throw NullPointerException())
        }

        updatedStaticView()
    }

    private fun updatedStaticView() {
        views.values.forEach { it.placeNpc() }
    }

    private fun addLive2DLayout() {
        (context as? ApplicationActivity ?: return).also {
            // FileManager is set up with the live2d folder under the app files dir before the
            // manager and its view are created.
            FileManager.init(context.applicationContext, "${context.filesDir}/live2d/")
            charactersManager = CharactersManager()
            l2dCharacterLayout = addViewToLayout(charactersManager!!.createView(it))
        }
    }

    /**
     * The first pass removes models whose name matches no actor's Live2D model. The second pass
     * adds missing models, positions them and starts their motions and expression.
     */
    private fun setLive2dActors(actors: List<Actor>) {
        (charactersManager?.models)?.forEach { model ->
            if ((actors).none { actor ->
                        return@none if (actor.emotion.live2d == null) {
                            false
                        } else {
                            model.name == actor.emotion.live2d.model.name
                        }
                    }
            ) {
                charactersManager!!.removeModel(model.name)
            }
        }

        (actors).forEach { actor ->
            if (actor.emotion.live2d == null) {
                return@forEach
            }

            val modelName = actor.emotion.live2d.model.name
            var model = charactersManager?.getModel(modelName)
            if (model == null) {
                // A missing model is added under the key "npcId-security" with the Live2D model
                // name, while the lookup above uses the model name.
                model = charactersManager?.addModel("${actor.emotion.npc.id}-${actor.emotion.npc.security}", actor.emotion.live2d.model.name)
            }

            updateModelRender(actor, model)

            // Every listed motion is started at idle priority.
            actor.emotion.live2d.motions.forEach { motion ->
                model?.startRandomMotion(motion.name, Live2dDefine.PRIORITY_IDLE)
            }

            model?.setExpression(actor.emotion.live2d.expression.name)
        }
    }

    /**
     * Converts actor.x and actor.y, given as percents of the real background size, into percents
     * of this view, where the background overflows evenly on both sides; e.g. background 1200x800
     * in a 1000x800 view with actor.x 50: 1200*50/100 = 600, minus 200/2 = 500, /1000*100 = 50.
     */
    private fun updateModelRender(actor: Actor, model: CharacterModel?) {
        model ?: return

        val size = realBackgroundSize

        val extraWidth = size.first.toFloat() - measuredWidth
        val extraHeight = size.second.toFloat() - measuredHeight

        var x = size.first * actor.x
        x /= 100
        x -= extraWidth / 2
        x /= measuredWidth
        x *= 100

        var y = size.second * actor.y
        y /= 100
        y -= extraHeight / 2
        y /= measuredHeight
        y *= 100

        model.x = x
        model.y = y
        // Model height scales 220 by the ratio of background height to view height, so 800 over
        // 800 gives 220.
        model.height = size.second.toFloat() * 220f / measuredHeight
    }

    /**
     * Only repositions models that already exist; it never adds or removes any.
     */
    private fun updatedLive2DView() {
        actors?.forEach { actor ->
            if (actor.emotion.live2d == null) {
                return@forEach
            }

            val model = charactersManager?.getModel(actor.emotion.live2d.model.name)
            if (model != null) {
                updateModelRender(actor, model)
            }
        }
    }

    fun clearLive2D() {
        charactersManager?.models?.forEach { model ->
            charactersManager?.removeModel(model.name)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Positions depend only on the size, so unchanged bounds skip the work.
        if (!changed) {
            return
        }

        updatedStaticView()
        updatedLive2DView()
    }

    /**
     * Gives the view a new id, pins all four sides to the parent and lets ConstraintLayout size it
     * at a 978:660 ratio (about 1.48, the same ratio setPlaceBackground resizes to), with width as
     * the constrained side.
     */
    private fun <T : View> addViewToLayout(view: T): T {
        view.id = View.generateViewId()

        ConstraintSet().apply {
            this.clone(this@NpcsLayout)
            this.connect(view.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            this.connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            this.connect(view.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            this.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            this.constrainHeight(view.id, ConstraintSet.MATCH_CONSTRAINT)
            this.constrainWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
            this.setDimensionRatio(view.id, "w,978:660")
            this.applyTo(this@NpcsLayout)
        }

        addView(view)
        return view
    }
}
