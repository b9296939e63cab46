package com.lanvavel.moonlight

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * One shared repository; each view model owner gets its own ReplayViewModel.
 */
val replayModule: Module.() -> Unit = {
    single(definition = ReplayRepositoryDefinition)
    viewModel(definition = ReplayViewModelDefinition)
}
