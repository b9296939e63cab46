package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.Live2dManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

/**
 * One Live2dManager, so download state and the Live2D setting are shared by all screens.
 */
val live2dManagerModuleDeclaration: Module.() -> Unit = {
    single { Live2dManager(androidContext()) }
}
