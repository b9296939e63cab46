package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * One shared repository; each owner gets its own StoryViewModel.
 */
val storyModuleDeclaration: Module.() -> Unit = {
    single(definition = StoryRepositoryDefinition)
    viewModel { StoryViewModel(get()) }
}
