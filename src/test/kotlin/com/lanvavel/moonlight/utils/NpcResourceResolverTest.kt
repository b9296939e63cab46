/*
 * Pins NpcResourceResolver's drawables. Menu assets come as a medallion and button pair, swapped
 * for the locked pair when the second argument is true. An unknown id makes getMenuVampireAssets
 * throw NullPointerException, while getIcDialog returns null for an unknown or null id.
 */
package com.lanvavel.moonlight.utils

import com.lanvavel.moonlight.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NpcResourceResolverTest {

    @Test
    fun menuAssetsForOpenAndLockedNpcs() {
        assertEquals(R.drawable.ic_medallion_vladimir to R.drawable.btn_vampire_vladimir, NpcResourceResolver.getMenuVampireAssets(4, false))
        assertEquals(R.drawable.ic_medallion_vladimir_locked to R.drawable.btn_vampire_lock, NpcResourceResolver.getMenuVampireAssets(4, true))
    }

    @Test(expected = NullPointerException::class)
    fun menuAssetsOfAnUnknownNpcThrow() {
        NpcResourceResolver.getMenuVampireAssets(99, false)
    }

    @Test
    fun dialogIcons() {
        assertEquals(R.drawable.ic_dialogue_beliath, NpcResourceResolver.getIcDialog(1))
        assertNull(NpcResourceResolver.getIcDialog(99))
        assertNull(NpcResourceResolver.getIcDialog(null))
    }
}
