/*
 * Robolectric tests of AppManager on the application context: where getApiKeys takes its key pair
 * from, and how setPref and getPref keep a value's type. The manager is built once per test
 * instance, and Koin is stopped after each test.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import android.content.Intent
import com.lanvavel.moonlight.Config
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppManager(context)

    @org.junit.After
    fun stop() = stopKoin()

    @Test
    fun apiKeysComeFromStoreThenBothExtrasThenAnonymous() {
        // Stored keys are cleared and first_launch is set, so the lookup falls through the store
        // to the intent extras.
        context.getSharedPreferences("moonlight", Context.MODE_PRIVATE).edit().clear().putBoolean("first_launch", true).commit()
        val extras = Intent().putExtra("public_key", "pub-x").putExtra("private_key", "priv-x")
        // With only the public extra present the extras are not used, and both keys default to
        // anonymous.
        assertEquals("anonymous" to "anonymous", manager.getApiKeys(Intent().putExtra("public_key", "pub-x")))
        assertEquals("pub-x" to "priv-x", manager.getApiKeys(extras))
        manager.setPref(Config.publicKey, "pub-s")
        manager.setPref(Config.privateKey, "priv-s")
        // Once both keys are stored, the stored pair wins over the extras.
        assertEquals("pub-s" to "priv-s", manager.getApiKeys(extras))
    }

    @Test
    fun prefsKeepTheirTypeAndRefuseOthers() {
        manager.setPref("volume", 7)
        manager.setPref("sound", false)
        manager.setPref("name", "Mina")
        assertEquals(7, manager.getPref("volume", 5))
        assertEquals(false, manager.getPref("sound", true))
        assertEquals("Mina", manager.getPref("name", ""))
        // A Float is not one of the accepted preference types, so setPref throws.
        assertEquals(true, runCatching { manager.setPref("ratio", 1.5f) }.isFailure)
    }
}
