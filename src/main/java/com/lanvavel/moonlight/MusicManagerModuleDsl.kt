/*
 * Registers one lazily created MusicManager singleton using the Android context handed to Koin at
 * startup.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.MusicManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

val musicManagerModuleDeclaration: Module.() -> Unit = {
    single { MusicManager(androidContext()) }
}
