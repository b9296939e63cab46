/*
 * Wires the marketing data path: one shared repository over the API client, and a view model that
 * depends on it.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.MarketingRepository
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val marketingModuleDeclaration: Module.() -> Unit = {
    single {
        // ApiService.api is read when this singleton is first requested, not when the module
        // loads.
        MarketingRepository(ApiService.api)
    }

    viewModel {
        // Koin's viewModel scopes instances to their view-model owner; get() resolves the
        // constructor argument by type.
        MarketingViewModel(get())
    }
}
