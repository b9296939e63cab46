/*
 * Three GETs. The story and intro calls answer lists of full Npc entities. The menu call answers
 * PublicNpc entries.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.PublicNpc
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.Npc as NpcData
import io.reactivex.Single
import retrofit2.http.GET

/**
 * The characters: those of the current story, those of the intro, and the vampires menu.
 */
interface Npc {
    @GET("npcs/story")
    fun getStoryNPCs(): Single<ResponseArray<NpcData>>

    @GET("npcs/intro")
    fun getIntroNPCs(): Single<ResponseArray<NpcData>>

    @GET("npcs")
    fun getNpcs(): Single<ResponseArray<PublicNpc>>
}
