/*
 * Pairs a drawable resource id with the listener its avatar triggers.
 */
package com.lanvavel.moonlight.adapters

data class Avatar(val resourceId: Int, val onclick: AccountAvatarAdapter.HolderViewClickListener) {
}
