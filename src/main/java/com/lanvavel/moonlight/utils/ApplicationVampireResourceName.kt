/*
 * Singleton implementing () -> String, so callers invoke it to get one constant string.
 */
package com.lanvavel.moonlight.utils

object ApplicationVampireResourceName : () -> String {

    override fun invoke(): String {
        return "pnj_standard_beliath"
    }

}
