/*
 * Holds the display state for one story moment. The constructor records the moment's type, then
 * fills either the dialog-scene fields or the place fields and clears the other group. Moments
 * that are neither kind only set momentType and keep the defaults. Music and sound replace their
 * null defaults only when non-null arguments are passed.
 */
package com.lanvavel.moonlight.utils

import com.lanvavel.moonlight.models.entities.Actor
import com.lanvavel.moonlight.models.entities.Bubble
import com.lanvavel.moonlight.models.entities.Dialog
import com.lanvavel.moonlight.models.entities.Move
import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.Place
import com.lanvavel.moonlight.models.entities.QuestItemData
import com.lanvavel.moonlight.models.entities.Sound
import com.lanvavel.moonlight.models.entities.moments.DialogSceneMoment
import com.lanvavel.moonlight.models.entities.moments.Moment
import com.lanvavel.moonlight.models.entities.moments.MomentEnum
import com.lanvavel.moonlight.models.entities.moments.PlaceMoment

open class StoryDatas(moment: Moment = Moment(), music: Music? = null, sound: Sound? = null) {
    var loading = false
    var npc: Npc? = null
    var place: Place? = null
    var momentType: MomentEnum = MomentEnum.NULL
    var questItems: List<QuestItemData> = listOf()
    var moves: List<Move> = listOf()
    var dialogs: List<Dialog> = listOf()
    var actors: List<Actor> = listOf()
    var bubbles: List<Bubble> = mutableListOf()
    var music: Music? = null
    var sound: Sound? = null

    /**
     * The property initializers above run before this block because they are declared first, so
     * setMoment's assignments are not overwritten.
     */
    init {
        setMoment(moment)
        music?.let { this.music = it }
        sound?.let { this.sound = it }
    }

    private fun setMoment(moment: Moment) {
        setMomentType(moment)

        when (moment) {
            is DialogSceneMoment -> setDialogMoment(moment)
            is PlaceMoment -> setPlaceMoment(moment)
        }
    }

    private fun setDialogMoment(moment: DialogSceneMoment) {
        // A scene without its own place falls back to the moment's lastPlace.
        this.place = moment.scene.place ?: moment.lastPlace
        this.questItems = listOf()
        this.moves = listOf()
        this.dialogs = moment.dialogs
        this.npc = moment.scene.npc
        this.actors = moment.scene.actors
        // The scene's bubbles are copied into a new list, so this object holds its own list and
        // not the scene's.
        this.bubbles = mutableListOf<Bubble>().apply { this.addAll(moment.scene.bubbles) }
    }

    private fun setPlaceMoment(moment: PlaceMoment) {
        // npc is not set here and keeps its null default.
        this.place = moment.place
        this.questItems = moment.questItems
        this.moves = moment.moves
        this.dialogs = listOf()
        this.actors = listOf()
        this.bubbles = mutableListOf()
    }

    private fun setMomentType(momentType: Moment?) {
        // The type comes from the moment's runtime class through MomentEnum.fromType.
        this.momentType = when (momentType) {
            null -> MomentEnum.NULL
            else -> MomentEnum.fromType(momentType::class.java)
        }
    }
}
