/*
 * Builds the session repository around ApiService.api and ignores both the Koin scope and any
 * definition parameters.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.SessionRepository
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val SessionRepositoryDefinition: (Scope, DefinitionParameters) -> SessionRepository = {_,_ -> SessionRepository(ApiService.api) }
