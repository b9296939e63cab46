/*
 * Registers Koin singletons, each built once on first request and then shared by every caller.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.services.InterstitialService
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

val managerModuleDeclaration: Module.() -> Unit = {
    single { PlayerData() }
    single { AppManager(androidContext()) }

    single { InterstitialService(androidContext(), get()) }
}
