/*
 * Registers the profile repository as one shared Koin instance and the profile view model through
 * Koin's view-model factory.
 */
package com.lanvavel.moonlight

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

val profileModuleDeclaration: Module.() -> Unit = {
    single(definition = ProfileRepositoryDefinition)
    viewModel(definition = ProfileViewModelDefinition)
}
