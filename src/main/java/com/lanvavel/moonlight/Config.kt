/*
 * Gathers constants shared across screens, along with the screen geometry, which is kept here as
 * mutable state for the views that size the scene.
 */
package com.lanvavel.moonlight

import android.graphics.Point

/**
 * App-wide settings, and the screen sizes ApplicationActivity measures.
 */
object Config {
    /** Preference keys of the API keys. */
    const val publicKey = "public_key"
    const val privateKey = "private_key"

    /** NPC id to NPC name, the name keying its resources and its app. */
    val NPC = mapOf(
        1 to "beliath",
        2 to "ivan",
        3 to "aaron",
        4 to "vladimir",
        5 to "raphael",
        6 to "ethan"
    )

    /** NPCs whose story this app plays. */
    val APP_DISPO = listOf(1)

    /** Language code to the language's own name. */
    val AVAILABLE_LANGUAGES = mapOf(
        "en" to "English",
        "fr" to "Français"
    )

    /** Width over height of the screen. */
    var RATIO = 1600f / 1080f

    /** The 1600:1080 frame covering the screen, the web frame in it, and the NPC image size. */
    val SCREEN_SIZE = Point()
    /**
     * Only the x and y of these Point fields change, and they are set in place. Each Point reads 0
     * by 0 until it is measured.
     */
    val SCREEN_SIZE_RATIO = Point()
    val NPC_SIZE_RATIO = Point()
}
