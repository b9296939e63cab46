package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.FaqRepository
import com.lanvavel.moonlight.models.viewmodels.FaqViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * One shared repository; each owner gets its own FaqViewModel.
 */
val faqModuleDeclaration: Module.() -> Unit = {
    single { FaqRepository(ApiService.api) }
    viewModel { FaqViewModel(get()) }
}
