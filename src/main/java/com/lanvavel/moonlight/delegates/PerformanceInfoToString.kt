/*
 * Turns a PerformanceInfo into text through its toString, for places that expect a
 * (PerformanceInfo) -> String function.
 */
package com.lanvavel.moonlight.delegates

import com.lanvavel.moonlight.utils.PerformanceHelper

internal object PerformanceInfoToString: (PerformanceHelper.PerformanceInfo) -> String {
    override fun invoke(info: PerformanceHelper.PerformanceInfo): String {
        return info.toString()
    }
}
