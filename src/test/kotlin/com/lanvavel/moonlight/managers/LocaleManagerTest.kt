/*
 * Tests LocaleManager on a plain Application, so the app's own application class is not started.
 * With nothing stored it follows the default locale; after setNewLocale it stores the language in
 * the preferences file and applies it both to contexts it sets up later and to the JVM default.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocaleManagerTest {

    @Test
    fun theChosenLanguageIsStoredAndAppliedToLaterContexts() {
        val app = RuntimeEnvironment.getApplication()
        // The default is set to English first, so the case with no stored choice has a known
        // result.
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("en", LocaleManager(app).setLocale(app).resources.configuration.locales[0].language)

        LocaleManager(app).setNewLocale(app, "fr")
        assertEquals("fr", app.getSharedPreferences("moonlight", Context.MODE_PRIVATE).getString(LocaleManager.LANGUAGE_KEY, null))
        assertEquals("fr", LocaleManager(app).setLocale(app).resources.configuration.locales[0].language)
        assertEquals("fr", Locale.getDefault().language)
        // The default locale is global to the JVM, so it is put back for later tests.
        Locale.setDefault(Locale.ENGLISH)
    }
}
