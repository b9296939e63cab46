/*
 * Shows an actor's emotion image and places it inside a ConstraintLayout parent. Assigning actor
 * starts an image load into this view. Every bitmap or drawable that reaches the view then runs
 * placeNpc, which sizes the view through a ConstraintSet and moves it to the actor's percentage
 * position scaled to the screen size. placeNpc reads the lateinit parent, so this view needs the
 * three-argument constructor with a non-null parent.
 */
package com.lanvavel.moonlight.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.models.entities.Actor
import com.lanvavel.moonlight.utils.ImageHandler

class NpcView : androidx.appcompat.widget.AppCompatImageView
{
    var actor : Actor? = null
        set( value )
        {
            field = value
            download()
        }

    private lateinit var parent : ConstraintLayout

    constructor( context : Context ) : super( context )

    constructor( context : Context, actor : Actor, parent : ConstraintLayout? ) : super( context )
    {
        // parent is set before actor because assigning actor loads an image, and an arriving image
        // calls placeNpc, which reads parent.
        parent?.let { this.parent = it }
        visibility = View.INVISIBLE
        this.actor = actor
        this.id = actor.emotion.npc.id
    }

    override fun setImageBitmap(bitmap: Bitmap) {
        super.setImageBitmap(bitmap)
        visibility = View.INVISIBLE
        placeNpc()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        val needUpdate = this.drawable == null
        super.setImageDrawable(drawable)
        if (needUpdate)
            visibility = View.INVISIBLE
        placeNpc()
    }

    fun placeNpc( ) {
        val constraintHeight = ( Config.NPC_SIZE_RATIO.y )
        val constraintWidth = ( Config.NPC_SIZE_RATIO.x )
        // Half the gap between the screen and the parent is taken off the screen-scaled position.
        // For example, actor.x 50, screen width 1000 and parent width 800 give widthExtra 100 and
        // x 400.
        val widthExtra = ( Config.SCREEN_SIZE.x - parent.measuredWidth ) / 2.0f
        val heightExtra = ( Config.SCREEN_SIZE.y - parent.measuredHeight ) / 2.0f

        // The ConstraintSet work is posted, so it reads id when it runs, after the constructor has
        // set id to the npc's id.
        post {
            ConstraintSet().let { set ->
                set.clone(parent)
                set.connect(id, ConstraintSet.LEFT, parent.id, ConstraintSet.LEFT)
                set.connect(id, ConstraintSet.TOP, parent.id, ConstraintSet.TOP)
                set.constrainHeight(id, constraintHeight)
                set.constrainWidth(id, constraintWidth)
                set.applyTo(parent)
            }
        }
        actor?.let {
            x = it.x / 100.0f * Config.SCREEN_SIZE.x - widthExtra
            y = it.y / 100.0f * Config.SCREEN_SIZE.y - heightExtra
        }
        visibility = View.VISIBLE
    }

    private fun download() {
        // The current drawable is the placeholder, so the previous image stays on screen until the
        // new one arrives.
        val emotion = ( actor ?: Actor() ).emotion
        ImageHandler.getSharedInstance(context)
            .load( ImageHandler.formatedPNG(ImageHandler.ImageMLType.EMOTION,"web", "high", emotion.id, emotion.security, emotion.version ))
            .placeholder( drawable )
            .noFade()
            .into( this )
    }
}
