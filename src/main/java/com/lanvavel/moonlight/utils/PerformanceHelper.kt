/*
 * Times named sections in one map shared through the companion object. start stamps a start time
 * with an end of 0. end stamps the end time, but only for names already started.
 * getPerformanceInfo reads entries back as PerformanceInfo values. Calling start again on a name
 * resets its entry.
 */
package com.lanvavel.moonlight.utils

class PerformanceHelper {

    class PerformanceInfo(val name: String, val startTime: Long, val endTime: Long) {
        /**
         * Before end is called, endTime is 0, so the result is the negated start time.
         */
        val difference: Long
            get() = this.endTime - this.startTime

        override fun toString(): String {
            return "{ $name [ startTime=$startTime , endTime=$endTime , difference=${difference}] }"
        }
    }

    companion object {
        private var performance = HashMap<String, Pair<Long, Long>>()

        fun start(vararg name: String) {
            for (n in name) performance[n] = Pair(System.currentTimeMillis(), 0L)
        }

        fun end(vararg name: String) {
            for (n in name) if (performance.containsKey(n)) performance[n] = Pair(performance.getValue(n).first, System.currentTimeMillis())
        }

        fun getPerformanceInfo(vararg name: String): List<PerformanceInfo> {
            // With no names given, every recorded entry is returned in the HashMap's iteration
            // order.
            return if (name.isEmpty()) performance.map { PerformanceInfo(it.key, it.value.first, it.value.second) }
            else {
                // Names that were never started are dropped rather than reported.
                name.filter {
                    performance.containsKey(it)
                }.map {
                    PerformanceInfo(it, performance.getValue(it).first, performance.getValue(it).second)
                }
            }
        }
    }
}
