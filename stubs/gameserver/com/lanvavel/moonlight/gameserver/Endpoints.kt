// Stand-in for the game's REST server, its endpoints: every call of the app's Retrofit interfaces
// (models/endpoints, under /v2/; the bank's under /bma/v1/), answered from the request, the players
// in memory and data.json, in the shapes of the app's entities.
package com.lanvavel.moonlight.gameserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64

object Endpoints {
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val FIRSTNAME = Regex("[\\p{L} ]{3,30}")

    fun register(server: GameServer) = with(server) {
        // Session
        route("POST", "session/login") { call ->
            signIn(players.firstOrNull { it.email.equals(call.param("email"), true) && it.password == call.param("password") }
                ?: throw ApiError("401.2", "Wrong e-mail or password"))
        }
        route("POST", "session/login/facebook") { call ->
            call.param("accessToken")
            signIn(players.firstOrNull { it.facebookId == call.param("facebookId") }
                ?: throw ApiError("404.2", "No account is linked to this Facebook account"))
        }
        route("POST", "session/logout") { call -> call.player?.newKeys() }
        route("POST", "session/password/forgotten") { call ->
            val email = call.param("email")
            if (!EMAIL.matches(email)) throw ApiError("400.2", "This e-mail is not valid")
            players.firstOrNull { it.email.equals(email, true) } ?: throw ApiError("404.1", "No account uses this e-mail")
            null
        }
        route("POST", "session/signin") { call ->
            val email = newEmail(call.param("email"), call.player)
            val password = validPassword(call.param("password"))
            val p = call.player ?: addPlayer(email.substringBefore('@'))
            p.email = email
            p.password = password
            signIn(p)
        }
        route("POST", "session/signin/fast") { call ->
            val p = addPlayer(validFirstname(call.param("firstname")))
            joinGame(p, call)
            signIn(p)
        }
        route("POST", "session/signin/fast/complete") { call ->
            val p = call.me()
            val email = newEmail(call.param("email"), p)
            p.password = validPassword(call.param("password"))
            p.email = email
            signIn(p)
        }
        route("POST", "session/signin/facebook/complete") { call ->
            val p = call.me()
            val facebookId = freeFacebookId(call.param("facebookId"), p)
            call.param("accessToken")
            call.params["email"]?.takeIf { it.isNotEmpty() }?.let { p.email = newEmail(it, p) }
            p.facebookId = facebookId
            signIn(p)
        }
        route("POST", "session/signin/facebook") { call ->
            val facebookId = freeFacebookId(call.param("facebookId"), null)
            call.param("accessToken")
            // The Facebook e-mail is kept only when no other account uses it.
            val email = call.params["email"]?.takeIf { e -> EMAIL.matches(e) && players.none { it.email.equals(e, true) } }
            val p = addPlayer(call.params["firstname"] ?: email?.substringBefore('@') ?: "Player", email, facebookId = facebookId)
            joinGame(p, call)
            signIn(p)
        }
        route("GET", "session/email") { call -> newEmail(call.param("email"), call.player); null }

        // The player, with FIRST_CONNECTION and the daily refill on the first call of the day
        route("GET", "user") { call ->
            val p = call.me()
            if (p.lastConnection != LocalDate.now()) {
                p.lastConnection = LocalDate.now()
                p.actionPoints = maxOf(p.actionPoints, p.maxDailyActionPoints)
                p.notifications += mapOf("type" to "first_connection", "actionPointsNewAmount" to p.actionPoints,
                    "maxDailyActionPoints" to p.maxDailyActionPoints)
            }
            session(p)
        }

        // Story
        route("GET", "story") { call -> storyData(call.me()) }
        route("POST", "story/episode/start") { call ->
            val p = call.me()
            if (p.moment == null) {
                p.replaying = false
                if (p.nextEpisode < episodes().size) enter(p, p.nextEpisode, 0)
            }
            storyData(p)
        }
        route("POST", "story/move") { call ->
            val p = call.me()
            val placeId = call.int("placeId")
            p.place = current(p)?.get("moves")?.asJsonArray?.map { it.asJsonObject["destinationPlace"] }
                ?.firstOrNull { it.asJsonObject["id"].asInt == placeId } ?: throw ApiError("404.1", "No way to this place")
            advance(p)
        }
        route("POST", "story/talk") { call ->
            val p = call.me()
            val dialogId = call.int("dialogId")
            if (current(p)?.get("dialogs")?.asJsonArray?.none { it.asJsonObject["id"].asInt == dialogId } != false)
                throw ApiError("404.1", "No such answer")
            if (p.actionPoints < p.dialogPrice) throw ApiError("402.1", "Your wallet is empty")
            credit(p, -p.dialogPrice)
            advance(p)
        }
        route("POST", "story/end") { call ->
            val p = call.me()
            if (current(p)?.get("dialogs")?.asJsonArray?.size() != 0) throw ApiError("403.2", "This moment needs an answer")
            advance(p)
        }

        // Replay
        route("POST", "replay/episode") { call ->
            val p = call.me()
            val episodeId = call.int("episodeId")
            val index = episodes().indexOfFirst { it["episode"].asJsonObject["id"].asInt == episodeId }
            if (index < 0) throw ApiError("404.1", "No such episode")
            if (index >= p.nextEpisode) throw ApiError("403.2", "This episode has not been played yet")
            p.replaying = true
            enter(p, index, 0)
            null
        }
        route("POST", "replay/intro") { call ->
            val p = call.me()
            p.replaying = p.nextEpisode > 0
            enter(p, 0, 0)
            null
        }
        route("POST", "replay/storyline") { call ->
            call.me().apply { moment = null; nextEpisode = 0; lastEpisode = -1; replaying = false; place = null }
            null
        }

        // Profile and Facebook link
        route("PUT", "profile/account") { call -> call.me().firstName = validFirstname(call.param("firstname")); null }
        route("PUT", "profile/password") { call ->
            val p = call.me()
            val password = validPassword(call.param("newPassword"))
            if (p.password != null && call.params["oldPassword"] != p.password) throw ApiError("400.4", "The current password is wrong")
            p.password = password
            null
        }
        route("PUT", "profile/email") { call ->
            val p = call.me()
            val email = newEmail(call.param("email"), p)
            if (p.facebookId == null && call.params["password"] != p.password) throw ApiError("400.4", "The password is wrong")
            p.email = email
            null
        }
        route("DELETE", "profile") { call -> players.remove(call.me()); null }
        route("PUT", "profile/avatar") { call ->
            call.me().avatar = call.int("avatar").takeIf { it in 0..6 } ?: throw ApiError("400.1", "No such avatar")
            null
        }
        route("POST", "facebook/link") { call ->
            val p = call.me()
            p.facebookId = freeFacebookId(call.param("facebookId"), p)
            call.param("accessToken")
            null
        }
        route("DELETE", "facebook/link") { call ->
            val p = call.me()
            if (p.password == null) throw ApiError("403.2", "Choose a password before unlinking Facebook")
            p.facebookId = null
            null
        }

        // Menus
        route("GET", "faq") { data["faq"] }
        route("POST", "support/question") { call ->
            val questionId = call.int("questionId")
            val message = call.param("message").takeIf { it.isNotBlank() } ?: throw ApiError("400.1", "The message is empty")
            if (data["faq"].asJsonArray.flatMap { it.asJsonObject["questions"].asJsonArray }.none { it.asJsonObject["id"].asInt == questionId })
                throw ApiError("404.1", "No such question")
            supportMessages += Triple(call.player?.id, questionId, message)
            null
        }
        route("GET", "pictures") { mapOf("pictures" to data["pictures"]) }
        route("GET", "pictures/album") {
            data["pictures"].asJsonArray.map { it.asJsonObject }.map {
                mapOf("episode" to it["episode"], "ending" to (it["typeFin"].takeUnless { t -> t.isJsonNull }?.asString ?: ""),
                    "unlockedPicture" to if (it["locked"].asBoolean) null else listOf("id", "version", "format", "security").associateWith { k -> it[k] })
            }
        }
        route("GET", "npcs") { data["npcs"] }
        route("GET", "npcs/intro") { npcs("intro") }
        route("GET", "npcs/story") { npcs("story") }
        route("GET", "home") { call ->
            data["home"].asJsonObject.entrySet().associate { it.key to it.value } + ("progressions" to listOf(progression(call.me())))
        }

        // Marketing and bank
        route("POST", "marketing/free-level") { call ->
            val p = call.me()
            if (!p.freeLevel) throw ApiError("403.2", "The free level has already been taken")
            p.freeLevel = false
            credit(p, p.freeLevelAmount)
            listOf(marketing(p))
        }
        route("POST", "marketing/ad-reward") { call ->
            val p = call.me()
            val amount = call.int("amount").takeIf { it > 0 } ?: throw ApiError("400.1", "Invalid amount")
            if (adElapsedSeconds(p) < adInterval()) throw ApiError("403.1", "No more videos for now")
            p.lastAd = System.currentTimeMillis()
            credit(p, amount)
            adInterval()
        }
        route("GET", "marketing/doubled-levels") { data["doubledLevels"] }
        route("POST", "transactions") { call ->
            val p = players.firstOrNull { it.id == call.int("userId") } ?: throw ApiError("404.1", "Unknown player")
            call.player = p
            val productId = call.param("productId")
            val points = data["products"].asJsonObject[productId]?.asInt ?: throw ApiError("404.1", "Unknown product")
            val receipt = call.param("receipt")
            val token = runCatching { JsonParser().parse(receipt).asJsonObject }.getOrNull()?.takeIf { it["productId"]?.asString == productId }?.get("purchaseToken")?.asString
            // The store signs the receipt with the SHA-256 digest of its JSON (billing stand-in).
            val signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(receipt.toByteArray()))
            // Here the expected signature is only a Base64 SHA-256 digest of the receipt text.
            // Google Play instead signs purchase data with an RSA key, and the signature is
            // checked with the app's public key.
            if (token == null || call.params["signature"] != signature) throw ApiError("400.1", "Invalid receipt")
            if (!p.purchaseTokens.add(token)) throw ApiError("403.2", "This purchase has already been credited")
            val level = productId.substringAfterLast('_').toInt() * 2
            credit(p, if (data["doubledLevels"].asJsonArray.any { it.asInt == level }) points * 2 else points)
            call.params + ("userId" to p.id) + ("token" to token)
        }
    }

    private fun validFirstname(name: String) =
        name.takeIf { FIRSTNAME.matches(it) } ?: throw ApiError("400.5", "The first name must have 3 to 30 letters")

    private fun validPassword(password: String) =
        password.takeIf { it.length >= 8 } ?: throw ApiError("400.4", "The password must have at least 8 characters")

    /** A valid e-mail that no player but [owner] uses. */
    private fun GameServer.newEmail(email: String, owner: Player?): String {
        if (!EMAIL.matches(email)) throw ApiError("400.2", "This e-mail is not valid")
        if (players.any { it !== owner && it.email.equals(email, true) }) throw ApiError("400.3", "This e-mail is already used")
        return email
    }

    private fun GameServer.freeFacebookId(facebookId: String, owner: Player?) = facebookId.also {
        if (players.any { p -> p !== owner && p.facebookId == it }) throw ApiError("403.2", "This Facebook account is linked to another player")
    }

    private fun joinGame(p: Player, call: Call) {
        call.params["dialogPrice"]?.toIntOrNull()?.let { p.dialogPrice = it }
        p.playerGroup = call.param("playerGroup")
    }

    private fun GameServer.signIn(p: Player): Map<String, Any?> {
        p.newKeys()
        return session(p)
    }

    private fun GameServer.session(p: Player) = mapOf(
        "user" to mapOf(
            "id" to p.id, "firstname" to p.firstName, "hasPassword" to (p.password != null), "hasFacebookId" to (p.facebookId != null),
            "authentification" to mapOf("email" to p.email, "emailChecked" to false),
            "player" to mapOf("id" to p.id, "name" to p.firstName, "avatar" to p.avatar, "storylinesCurrencies" to mapOf(
                data["storyline"].asJsonObject["id"].asString to mapOf("actionPoints" to p.actionPoints, "bonusActionPoints" to p.bonusActionPoints,
                    "replays" to 0, "maxDailyActionPoints" to p.maxDailyActionPoints)))),
        "userSession" to mapOf("publicKey" to p.publicKey, "privateKey" to p.privateKey),
        "marketing" to marketing(p),
        "progression" to progression(p))

    private fun GameServer.marketing(p: Player) = mapOf("freeLevel" to p.freeLevel, "freeLevelAmount" to p.freeLevelAmount,
        "adRewardView" to mapOf("elapsedSeconds" to adElapsedSeconds(p)))

    private fun GameServer.adInterval() = data["adIntervalSeconds"].asLong

    private fun GameServer.adElapsedSeconds(p: Player) = p.lastAd?.let { (System.currentTimeMillis() - it) / 1000 } ?: adInterval()

    private fun credit(p: Player, change: Int) {
        p.actionPoints += change
        p.notifications += mapOf("type" to "action_point", "change" to change, "newAmount" to p.actionPoints)
    }

    private fun GameServer.npcs(flag: String) = data["npcs"].asJsonArray.map { it.asJsonObject }.filter { it[flag].asBoolean }.map { it["npc"] }

    private fun GameServer.episodes() = data["episodes"].asJsonArray.map { it.asJsonObject }

    private fun GameServer.moments(episode: Int): JsonArray = episodes()[episode]["moments"].asJsonArray

    /** The moment being played, as the app reads it ("type", "place", "moves", "scene", "dialogs"). */
    private fun GameServer.current(p: Player): JsonObject? = p.moment?.let { moments(p.episode)[it].asJsonObject["moment"].asJsonObject }

    private fun GameServer.enter(p: Player, episode: Int, moment: Int) {
        p.episode = episode
        p.moment = moment
        current(p)?.get("place")?.let { p.place = it }
    }

    /** The next moment of the episode, or the episode's end (a null moment). */
    private fun GameServer.advance(p: Player): Any {
        val next = p.moment!! + 1
        if (next < moments(p.episode).size()) enter(p, p.episode, next)
        else {
            p.moment = null
            p.lastEpisode = p.episode
            if (!p.replaying) p.nextEpisode = p.episode + 1
        }
        return storyData(p)
    }

    /** StoryData: the moment with its music and sound; a scene without place takes the player's place. */
    private fun GameServer.storyData(p: Player): Any {
        val moment = p.moment ?: return mapOf("moment" to mapOf("type" to "null", "isReplay" to p.replaying, "endEpisode" to
            if (p.lastEpisode < 0) mapOf("id" to 0, "number" to 0, "name" to "") else episodes()[p.lastEpisode]["episode"]), "music" to null, "sound" to null)
        return moments(p.episode)[moment].asJsonObject.deepCopy().also {
            val m = it["moment"].asJsonObject
            if (m["type"].asString == "scene") m.add("lastPlace", p.place)
        }
    }

    private fun GameServer.progression(p: Player): Map<String, Any> {
        val episodes = episodes()
        val index = if (p.moment != null) p.episode else minOf(p.nextEpisode, episodes.size - 1)
        val episode = episodes[index]["episode"].asJsonObject
        val played = p.moment?.takeIf { !p.replaying }?.let { it * 100 / moments(index).size() } ?: 0
        return mapOf("storylineId" to data["storyline"].asJsonObject["id"].asInt, "storylineName" to data["storyline"].asJsonObject["name"].asString,
            "seasonId" to "s1", "spinOff" to false, "nbEpisodes" to episodes.size, "episodeId" to episode["id"].asInt,
            "episodeName" to episode["name"].asString, "episodeSpecial" to false, "episodeNumber" to episode["number"].asInt,
            "percentage" to (p.nextEpisode * 100 + played) / episodes.size)
    }
}
