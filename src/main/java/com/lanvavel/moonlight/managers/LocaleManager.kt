/*
 * Reads and stores the chosen language code in the private "moonlight" preferences. It builds a
 * context whose configuration uses that language. Callers must use the returned context; the one
 * they pass is left unchanged.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language chosen by the player ("language_key" preference, the device language until
 * one is chosen) to the contexts it is given.
 */
class LocaleManager(mContext: Context) {
    private val prefs = mContext.getSharedPreferences("moonlight", Context.MODE_PRIVATE)

    /**
     * Falls back to the language of the current default locale.
     */
    val language: String
        get() = prefs.getString(LANGUAGE_KEY, null) ?: Locale.getDefault().language

    fun setLocale(context: Context): Context = updateResources(context, language)

    fun setNewLocale(context: Context, language: String): Context {
        // apply() writes asynchronously, but the new language is applied to the returned context
        // right away.
        prefs.edit().putString(LANGUAGE_KEY, language).apply()
        return updateResources(context, language)
    }

    /** Returns a context whose resources use the language; the default locale follows it. */
    private fun updateResources(context: Context, language: String): Context {
        // Built from a language code alone, with no country.
        val locale = Locale(language)
        // This changes the default locale for the whole process, not just the returned context.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    companion object {
        const val LANGUAGE_KEY = "language_key"
    }
}
