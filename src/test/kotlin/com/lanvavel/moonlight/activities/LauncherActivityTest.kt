/*
 * Checks where the launcher sends the user. With signed-out keys and nothing stored, it starts
 * LoginActivity with intro NPCs from the server. On a server error it still starts login exactly
 * once. With stored keys it starts HomeActivity with the loaded session.
 */
package com.lanvavel.moonlight.activities

import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.models.entities.Npc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest : AppTest() {

    @Test
    fun withoutKeysStartsLoginWithTheIntroNpcs() {
        com.lanvavel.moonlight.services.api.ApiService.publicKey = "anonymous"
        com.lanvavel.moonlight.services.api.ApiService.privateKey = "anonymous"
        // setup() is enough, because the launcher's next step is read from the started intents and
        // not from its views.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()

        val next = nextStartedActivity()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The NPCs travel as a parcelable list under "introNpcs".
        val npcs = next.getParcelableArrayListExtra<Npc>("introNpcs")!!
        assertTrue(npcs.isNotEmpty())
        assertTrue(server.requests.contains("GET /v2/npcs/intro"))
    }

    @Test
    fun anNpcErrorAndItsEmptyListStartLoginOnce() {
        com.lanvavel.moonlight.services.api.ApiService.publicKey = "anonymous"
        com.lanvavel.moonlight.services.api.ApiService.privateKey = "anonymous"
        // failNext makes the next request, here the intro NPC request, answer with this error.
        server.failNext = com.lanvavel.moonlight.gameserver.ApiError("500.1", "Server unavailable")
        Robolectric.buildActivity(LauncherActivity::class.java).setup()

        assertEquals(LoginActivity::class.java.name, nextStartedActivity().component!!.className)
        // After one more second of looper time no further started activity may be queued, so the
        // error and its empty list do not both open login.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun withStoredKeysStartsHomeWithTheSession() {
        val player = server.addPlayer("Mina")
        com.lanvavel.moonlight.services.api.ApiService.publicKey = "anonymous"
        com.lanvavel.moonlight.services.api.ApiService.privateKey = "anonymous"
        // Mode 0 is MODE_PRIVATE; the keys stored here, not the ones in ApiService, let the
        // launcher load the session.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", 0).edit()
            .putString(com.lanvavel.moonlight.Config.publicKey, player.publicKey).putString(com.lanvavel.moonlight.Config.privateKey, player.privateKey).commit()
        Robolectric.buildActivity(LauncherActivity::class.java).setup()

        val next = nextStartedActivity()
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // The session arrives as a parcelable extra under "session".
        assertEquals("Mina", next.getParcelableExtra<com.lanvavel.moonlight.models.entities.Session>("session")!!.user.firstname)
    }
}
