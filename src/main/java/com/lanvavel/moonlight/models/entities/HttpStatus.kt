/*
 * Names the one status code the app compares response error codes with.
 */
package com.lanvavel.moonlight.models.entities

/**
 * HTTP statuses the app tests error codes against.
 */
enum class HttpStatus(val code: Int) {
    INTERNAL_SERVER_ERROR(500)
}
