/*
 * Provides NPC data to screens: a single repository around the API client feeds an injected view
 * model.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.NpcRepository
import com.lanvavel.moonlight.models.viewmodels.NpcViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val npcModuleDeclaration: Module.() -> Unit = {
    single {
        // The lambda runs once, on first request, so every consumer shares this repository.
        NpcRepository(ApiService.api)
    }

    viewModel {
        // get() fills the constructor argument from definitions registered by type.
        NpcViewModel(get())
    }
}
