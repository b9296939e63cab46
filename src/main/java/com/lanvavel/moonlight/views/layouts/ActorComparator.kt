/*
 * Compares by ascending zIndex: a lower zIndex sorts first, and equal indices count as equal.
 */
package com.lanvavel.moonlight.views.layouts

import com.lanvavel.moonlight.models.entities.Actor

/**
 * Orders actors from back to front by their z-index, so later views are drawn on top.
 */
object ActorComparator : Comparator<Actor> {
    override fun compare(a: Actor, b: Actor): Int = a.zIndex.compareTo(b.zIndex)
}
