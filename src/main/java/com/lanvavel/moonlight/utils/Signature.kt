/*
 * Computes an HMAC-SHA1 of value keyed by key, with both encoded as UTF-8, and returns it as
 * lowercase hex.
 */
package com.lanvavel.moonlight.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Signature {
    @Throws(Exception::class)
    fun HMACSHA1(value: String, key: String): String = try {
        Mac.getInstance("HmacSHA1")
            .also {
                it.init(SecretKeySpec(key.toByteArray(charset("UTF-8")), "HmacSHA1"))
            }.doFinal(value.toByteArray(charset("UTF-8"))).toHex()
    } catch (e: Exception) {
        // Every failure, checked or not, is rethrown wrapped in a RuntimeException.
        throw RuntimeException(e)
    }

    /**
     * The mask turns a signed byte into 0 to 255, so -1 becomes "ff". Padding makes 10 become "0a"
     * and keeps each byte to exactly two digits.
     */
    private fun ByteArray.toHex() = joinToString(separator = "") {
        (it.toInt() and 0xFF)
            .toString(16)
            .padStart(2, '0')
    }
}
