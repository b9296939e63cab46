/*
 * Builds the replay repository around ApiService.api and ignores both the Koin scope and any
 * definition parameters.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.ReplayRepository
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ReplayRepositoryDefinition: (Scope, DefinitionParameters) -> ReplayRepository = {_,_ -> ReplayRepository(ApiService.api) }
