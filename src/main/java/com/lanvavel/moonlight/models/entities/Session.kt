package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * What the server answers to a sign-in or to a user request: the user, the keys that sign the
 * next requests, the marketing offers and the progression in the current story.
 */
@Parcelize
data class Session(
    val user: User = User(),
    val userSession: UserSession = UserSession(),
    val marketing: Marketing? = null,
    val progression: Progression? = null
) : Parcelable {

    /** True once the player has played part of the current story. */
    fun currentStoryIsStarted(): Boolean = (progression?.percentage ?: 0) > 0
}

/**
 * The account: first name, sign-in means and the player with its wallets.
 */
@Parcelize
data class User(
    val id: Int = 0,
    val firstname: String? = null,
    var hasPassword: Boolean = false,
    var hasFacebookId: Boolean = false,
    val authentification: Authentification = Authentification(),
    val player: Player = Player()
) : Parcelable

/**
 * The key pair the API requests are signed with.
 */
@Parcelize
data class UserSession(
    val publicKey: String = "anonymous",
    val privateKey: String = "anonymous"
) : Parcelable
