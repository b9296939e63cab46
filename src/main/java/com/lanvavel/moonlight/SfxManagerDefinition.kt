/*
 * Builds SfxManager from the Android context registered with Koin; resolution fails if no context
 * was registered.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.SfxManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val SfxManagerDefinition: (Scope, DefinitionParameters) -> SfxManager = {scope,_ -> SfxManager(scope.androidContext()) }
