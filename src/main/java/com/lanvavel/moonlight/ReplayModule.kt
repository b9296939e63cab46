/*
 * Registers one shared replay repository and a Koin-managed replay view model.
 */
package com.lanvavel.moonlight

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val replayModuleDeclaration: Module.() -> Unit = {
    single(definition = ReplayRepositoryDefinition)
    viewModel(definition = ReplayViewModelDefinition)
}
