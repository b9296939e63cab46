/*
 * Resolves NPCs to drawable resource ids for dialogue icons, avatars, menu medallions and vampire
 * buttons. Integer NPC ids are first turned into name keys through Config.NPC, and those names are
 * then looked up in the maps keyed by the six names. The two avatar maps skip that step and are
 * keyed directly by an index from 0 to 6. Lookup failures end differently: getMenuVampireAssets
 * throws, while getIcDialog returns null.
 */
package com.lanvavel.moonlight.utils

import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R

object NpcResourceResolver {
    /**
     * Private and read only by getIcDialog, so dialogue icons are reached by NPC id rather than by
     * name.
     */
    private val IC_DIALOG = hashMapOf(
        "vladimir" to R.drawable.ic_dialogue_vladimir,
        "beliath" to R.drawable.ic_dialogue_beliath,
        "raphael" to R.drawable.ic_dialogue_raphael,
        "ethan" to R.drawable.ic_dialogue_ethan,
        "aaron" to R.drawable.ic_dialogue_aaron,
        "ivan" to R.drawable.ic_dialogue_ivan
    )

    /**
     * Index 0 is the player avatar and 1 to 6 are the six NPCs; profileAvatarMap uses the same
     * indices for the non-xml variants.
     */
    val avatarMap = mapOf(
        0 to R.drawable.img_avatar_perso_xml,
        1 to R.drawable.img_avatar_beliath_xml,
        2 to R.drawable.img_avatar_ivan_xml,
        3 to R.drawable.img_avatar_aaron_xml,
        4 to R.drawable.img_avatar_vladimir_xml,
        5 to R.drawable.img_avatar_raphael_xml,
        6 to R.drawable.img_avatar_ethan_xml
    )

    val profileAvatarMap = mapOf(
        0 to R.drawable.img_avatar_perso,
        1 to R.drawable.img_avatar_beliath,
        2 to R.drawable.img_avatar_ivan,
        3 to R.drawable.img_avatar_aaron,
        4 to R.drawable.img_avatar_vladimir,
        5 to R.drawable.img_avatar_raphael,
        6 to R.drawable.img_avatar_ethan
    )

    val IC_MEDALLION_UNLOCKED = mapOf(
        "vladimir" to R.drawable.ic_medallion_vladimir,
        "beliath" to R.drawable.ic_medallion_beliath,
        "raphael" to R.drawable.ic_medallion_raphael,
        "ethan" to R.drawable.ic_medallion_ethan,
        "aaron" to R.drawable.ic_medallion_aaron,
        "ivan" to R.drawable.ic_medallion_ivan
    )

    val IC_MEDALLION_LOCKED = mapOf(
        "vladimir" to R.drawable.ic_medallion_vladimir_locked,
        "beliath" to R.drawable.ic_medallion_beliath_locked,
        "raphael" to R.drawable.ic_medallion_raphael_locked,
        "ethan" to R.drawable.ic_medallion_ethan_locked,
        "aaron" to R.drawable.ic_medallion_aaron_locked,
        "ivan" to R.drawable.ic_medallion_ivan_locked
    )

    val BTN_VAMPIRE = mapOf(
        "vladimir" to R.drawable.btn_vampire_vladimir,
        "beliath" to R.drawable.btn_vampire_beliath,
        "raphael" to R.drawable.btn_vampire_raphael,
        "ethan" to R.drawable.btn_vampire_ethan,
        "aaron" to R.drawable.btn_vampire_aaron,
        "ivan" to R.drawable.btn_vampire_ivan
    )

    /**
     * Returns the medallion first and the button second. Every locked NPC shares btn_vampire_lock,
     * and only the medallion differs. The !! throws NullPointerException when Config.NPC has no
     * name for npcId or that name is missing from the maps used.
     */
    fun getMenuVampireAssets(npcId: Int, isLocked: Boolean): Pair<Int, Int> {
        return if (isLocked) {
            Pair(IC_MEDALLION_LOCKED[Config.NPC[npcId]]!!, R.drawable.btn_vampire_lock)
        } else {
            Pair(IC_MEDALLION_UNLOCKED[Config.NPC[npcId]]!!, BTN_VAMPIRE[Config.NPC[npcId]]!!)
        }
    }

    /**
     * A null id gives null, and so does any id whose name or dialogue icon is absent.
     */
    fun getIcDialog(npcId: Int?): Int? {
        if (npcId == null) return null

        return try {
            // Both getValue calls throw NoSuchElementException on a missing key, which the catch
            // below turns into null.
            IC_DIALOG.getValue(Config.NPC.getValue(npcId))
        } catch (e: NoSuchElementException) {
            null
        }
    }
}
