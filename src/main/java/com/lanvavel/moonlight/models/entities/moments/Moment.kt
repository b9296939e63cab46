package com.lanvavel.moonlight.models.entities.moments

import android.os.Parcelable
import com.lanvavel.moonlight.models.entities.Actor
import com.lanvavel.moonlight.models.entities.Bubble
import com.lanvavel.moonlight.models.entities.Dialog
import com.lanvavel.moonlight.models.entities.Episode
import com.lanvavel.moonlight.models.entities.Move
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.Place
import com.lanvavel.moonlight.models.entities.QuestItemData
import kotlinx.android.parcel.Parcelize

/**
 * What the story shows now. The server names the kind in "type" ("null", "place" or "scene", as
 * [MomentEnum]); a plain Moment shows nothing.
 */
@Parcelize
open class Moment : Parcelable

/** No scene: the episode [endEpisode] is over (or nothing has started yet). */
@Parcelize
open class NullMoment(
    val endEpisode: Episode = Episode(),
    val isReplay: Boolean = false
) : Moment()

/** The player is in a place, with items to find and moves to other places. */
@Parcelize
open class PlaceMoment(
    val place: Place = Place(),
    val questItems: List<QuestItemData> = listOf(),
    val moves: List<Move> = listOf()
) : Moment()

/** A dialog scene, with the answers the player may give. */
@Parcelize
class DialogSceneMoment(
    val scene: DialogScene = DialogScene(),
    val lastPlace: Place? = null,
    val dialogs: List<Dialog> = listOf()
) : Moment()

/** The scene of a dialog: where it happens, who speaks, who stands there and what is said. */
@Parcelize
open class DialogScene(
    val place: Place? = null,
    val npc: Npc? = null,
    val actors: List<Actor> = listOf(),
    val bubbles: List<Bubble> = listOf()
) : Parcelable
