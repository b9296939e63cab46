/*
 * Builds the story repository around ApiService.api; the Koin scope and definition parameters are
 * ignored.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.repositories.StoryRepository
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val StoryRepositoryDefinition: (Scope, DefinitionParameters) -> StoryRepository = {_,_ -> StoryRepository(ApiService.api) }
