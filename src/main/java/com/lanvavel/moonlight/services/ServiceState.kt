/*
 * Each flag is a distinct bit, so one message can carry several: FINISHED with COMPLETED and
 * FAILED gives what = 0x0E.
 */
package com.lanvavel.moonlight.services

/**
 * States a service reports to its clients; each one is a bit of Message.what, and its name is the
 * key of its data in the message bundle.
 */
enum class ServiceState(val flag: Int) {
    PROGRESS(0x01),
    COMPLETED(0x02),
    FAILED(0x04),
    FINISHED(0x08)
}
