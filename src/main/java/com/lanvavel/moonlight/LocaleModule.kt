package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.LocaleManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

/**
 * One LocaleManager for every screen, so all apply the same stored language.
 */
val localeModuleDeclaration: Module.() -> Unit = {
    single { LocaleManager(androidContext()) }
}
