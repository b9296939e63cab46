/*
 * Exposes the Npc endpoint through pass-through calls that return Retrofit's Singles untouched.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Npc
import com.lanvavel.moonlight.models.entities.PublicNpc
import com.lanvavel.moonlight.models.entities.ResponseArray

import io.reactivex.Single

import retrofit2.Retrofit

class NpcRepository(apiService: Retrofit) {

    private val mNpc: Npc = apiService.create(Npc::class.java)

    fun getStoryNPCs(): Single<ResponseArray<com.lanvavel.moonlight.models.entities.Npc>> {
        return mNpc.getStoryNPCs()
    }

    fun getIntroNpcs(): Single<ResponseArray<com.lanvavel.moonlight.models.entities.Npc>>
        = mNpc.getIntroNPCs()

    /**
     * Built once when the repository is constructed and handed out as the same Single on every
     * read, so each subscription to it makes its own request.
     */
    val npcs: Single<ResponseArray<PublicNpc>> = mNpc.getNpcs()

}
