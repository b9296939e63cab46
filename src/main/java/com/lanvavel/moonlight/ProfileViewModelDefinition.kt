/*
 * Builds the profile view model, resolving its constructor argument from the Koin scope by the
 * expected type.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.viewmodels.ProfileViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ProfileViewModelDefinition: (Scope, DefinitionParameters) -> ProfileViewModel = {scope,_ -> ProfileViewModel(scope.get()) }
