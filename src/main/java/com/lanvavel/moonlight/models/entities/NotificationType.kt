/*
 * Gson maps the server's type strings to these constants through SerializedName; any other string
 * leaves Notification.type null.
 */
package com.lanvavel.moonlight.models.entities

import com.google.gson.annotations.SerializedName

/**
 * Kinds of [Notification], under the names the server sends.
 */
enum class NotificationType {
    @SerializedName("first_connection") FIRST_CONNECTION,
    @SerializedName("action_point") ACTION_POINT,
    @SerializedName("bonus_action_point") BONUS_ACTION_POINT
}
