/*
 * Registers the session repository as one shared Koin instance and the session view model as a
 * Koin view model.
 */
package com.lanvavel.moonlight

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val sessionModuleDeclaration: Module.() -> Unit = {
    single(definition = SessionRepositoryDefinition)
    viewModel(definition = SessionViewModelDefinition)
}
