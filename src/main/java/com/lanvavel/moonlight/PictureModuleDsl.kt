/*
 * Declares picture dependencies: a singleton repository backed by the API client and a view model
 * that receives its dependency through Koin.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.PictureRepository
import com.lanvavel.moonlight.models.viewmodels.PictureViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val pictureModuleDeclaration: Module.() -> Unit = {
    single {
        // Built lazily; later requests reuse this same repository instance.
        PictureRepository(ApiService.api)
    }

    viewModel {
        // Each view-model owner gets its own instance, with get() resolving the argument by type.
        PictureViewModel(get())
    }
}
