/*
 * Builds the replay view model, resolving its constructor argument from the Koin scope by the
 * expected type.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.viewmodels.ReplayViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ReplayViewModelDefinition: (Scope, DefinitionParameters) -> ReplayViewModel = {scope,_ -> ReplayViewModel(scope.get()) }
