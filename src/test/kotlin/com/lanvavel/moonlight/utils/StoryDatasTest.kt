/*
 * Checks how StoryDatas splits a Moment into the fields the story views read. A scene gives its
 * place, NPC, actors, bubbles and dialogs, a place moment gives its moves and the music passed in,
 * and a null moment gives only its type. Lists a moment does not use are expected to be empty, not
 * null. The file also pins MomentEnum.fromType and the sort order of Bubble.
 */
package com.lanvavel.moonlight.utils

import com.lanvavel.moonlight.models.entities.Actor
import com.lanvavel.moonlight.models.entities.Bubble
import com.lanvavel.moonlight.models.entities.Dialog
import com.lanvavel.moonlight.models.entities.Move
import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.Place
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.DialogSceneMoment
import com.lanvavel.moonlight.models.entities.moments.Moment
import com.lanvavel.moonlight.models.entities.moments.MomentEnum
import com.lanvavel.moonlight.models.entities.moments.NullMoment
import com.lanvavel.moonlight.models.entities.moments.PlaceMoment
import org.junit.Assert.assertEquals
import org.junit.Test

class StoryDatasTest {
    private val hall = Place(11, 1, "Manor hall", "p11a")
    private val garden = Place(13, 1, "Garden", "p13c")

    @Test
    fun eachMomentKindGivesOnlyWhatItsViewsTake() {
        val bubbles = listOf(Bubble(1, "a"), Bubble(2, "b"))
        // The DialogScene's place is null here, so the scene is expected to take the moment's
        // place, hall.
        val scene = StoryDatas(DialogSceneMoment(DialogScene(null, Npc(1), listOf(Actor(1)), bubbles), hall, listOf(Dialog(201, "Yes"))))
        assertEquals(listOf(MomentEnum.SCENE, hall, Npc(1)), listOf(scene.momentType, scene.place, scene.npc))
        assertEquals(listOf(listOf(Actor(1)), bubbles, listOf(Dialog(201, "Yes")), listOf()), listOf(scene.actors, scene.bubbles, scene.dialogs, scene.moves))
        // A scene that names its own place, garden, is expected to win over the moment's hall.
        assertEquals(garden, StoryDatas(DialogSceneMoment(DialogScene(garden), hall)).place)

        val music = Music(1, "m01a", "music")
        val place = StoryDatas(PlaceMoment(hall, moves = listOf(Move(15f))), music)
        assertEquals(listOf(MomentEnum.PLACE, hall, music, null), listOf(place.momentType, place.place, place.music, place.sound))
        assertEquals(listOf(listOf(Move(15f)), listOf(), listOf(), listOf()), listOf(place.moves, place.actors, place.bubbles, place.dialogs))

        val end = StoryDatas(NullMoment())
        assertEquals(listOf(MomentEnum.NULL, null), listOf(end.momentType, end.place))
    }

    @Test
    fun momentEnumMatchesOnlyTheExactClass() {
        // A subclass of PlaceMoment and the base Moment both map to NULL, so fromType compares
        // exact classes, not inheritance.
        assertEquals(listOf(MomentEnum.NULL, MomentEnum.PLACE, MomentEnum.SCENE, MomentEnum.NULL, MomentEnum.NULL),
            listOf(NullMoment::class.java, PlaceMoment::class.java, DialogSceneMoment::class.java, Moment::class.java,
                object : PlaceMoment() {}.javaClass).map { MomentEnum.fromType(it) })
    }

    @Test
    fun bubblesSortFromTopToBottom() {
        // Bubbles are expected to sort by ascending y: 10, 20, 30 gives ids 2, 3, 1.
        assertEquals(listOf(2, 3, 1), listOf(Bubble(1, y = 30.0), Bubble(2, y = 10.0), Bubble(3, y = 20.0)).sorted().map { it.id })
    }
}
