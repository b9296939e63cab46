/*
 * Tags each concrete Moment class with an enum constant.
 */
package com.lanvavel.moonlight.models.entities.moments

enum class MomentEnum(internal var momentClass: Class<out Moment>) {
    NULL(NullMoment::class.java),
    PLACE(PlaceMoment::class.java),
    SCENE(DialogSceneMoment::class.java);

    companion object {
        /**
         * Matches by exact class equality, so unlisted classes and their subclasses yield NULL.
         */
        fun fromType(momentClass: Class<out Moment>): MomentEnum {
            for (me in values()) {
                if (momentClass == me.momentClass) {
                    return me
                }
            }
            return NULL
        }
    }
}
