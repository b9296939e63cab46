/*
 * Holds a display label paired with its underlying string value.
 */
package com.lanvavel.moonlight.adapters

data class Language(val label: String, val value: String)
