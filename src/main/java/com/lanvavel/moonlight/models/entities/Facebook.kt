package com.lanvavel.moonlight.models.entities

/**
 * The Facebook profile read after a Facebook log in, with the token that proves it.
 */
data class Facebook(
    val name: String,
    val email: String,
    val accessToken: String,
    val userId: String
)
