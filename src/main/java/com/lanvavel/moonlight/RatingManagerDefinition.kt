/*
 * Builds the rating manager from the Android context registered with Koin; resolution fails if no
 * context was registered.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.RatingManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val RatingManagerDefinition: (Scope, DefinitionParameters) -> RatingManager = {scope,_ -> RatingManager(scope.androidContext()) }
