/*
 * Registers the rating manager as a single shared Koin instance.
 */
package com.lanvavel.moonlight

import org.koin.core.module.Module

val ratingManagerModuleDeclaration: Module.() -> Unit = {
    single(definition = RatingManagerDefinition)
}
