/*
 * Builds the session view model, resolving its constructor argument from the Koin scope by the
 * expected type.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val SessionViewModelDefinition: (Scope, DefinitionParameters) -> SessionViewModel = {scope,_ -> SessionViewModel(scope.get()) }
