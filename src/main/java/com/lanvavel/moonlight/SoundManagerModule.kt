/*
 * Registers SfxManager as a single shared Koin instance.
 */
package com.lanvavel.moonlight

import org.koin.core.module.Module

val soundManagerModuleDeclaration: Module.() -> Unit = {
    single(definition = SfxManagerDefinition)
}
