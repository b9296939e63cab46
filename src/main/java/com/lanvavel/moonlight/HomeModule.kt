package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.HomeRepository
import com.lanvavel.moonlight.models.viewmodels.HomeViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * One shared repository; each owner gets its own HomeViewModel.
 */
val homeModuleDeclaration: Module.() -> Unit = {
    single { HomeRepository(ApiService.api) }
    viewModel { HomeViewModel(get()) }
}
