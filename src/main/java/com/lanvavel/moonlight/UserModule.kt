package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.UserRepository
import com.lanvavel.moonlight.models.viewmodels.UserViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * One shared repository; each owner gets its own UserViewModel.
 */
val userModuleDeclaration: Module.() -> Unit = {
    single { UserRepository(ApiService.api) }
    viewModel { UserViewModel(get()) }
}
