package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.SupportRepository
import com.lanvavel.moonlight.models.viewmodels.SupportViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * One shared repository; each owner gets its own SupportViewModel.
 */
val supportModuleDeclaration: Module.() -> Unit = {
    single { SupportRepository(ApiService.api) }
    viewModel { SupportViewModel(get()) }
}
