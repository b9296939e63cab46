package com.lanvavel.moonlight.activities

import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.models.entities.Npc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest : AppTest() {

    @Test
    fun withoutKeysStartsLoginWithTheIntroNpcs() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()

        val next = nextStartedActivity()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val npcs = next.getParcelableArrayListExtra<Npc>("introNpcs")!!
        assertTrue(npcs.isNotEmpty())
        assertTrue(server.requests.contains("GET /v2/npcs/intro"))
    }
}
