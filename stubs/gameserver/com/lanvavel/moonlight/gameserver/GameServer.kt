// Stand-in for the game's REST server (not the real one): a small in-process HTTP server on this
// machine's loopback that keeps players in memory, reads its story and NPCs from stubs/gameserver/data.json,
// checks the app's request signature, answers the endpoints the app's Retrofit interfaces declare
// (Endpoints.kt) in the JSON shape the app's entities read ({meta, error, data}), and serves
// placeholder assets (a PNG, a silent sound, a Live2D model archive).
package com.lanvavel.moonlight.gameserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ApiError(val code: String, override val message: String) : RuntimeException(message)

class Player(
    val id: Int,
    var firstName: String,
    var email: String? = null,
    var password: String? = null,
    var facebookId: String? = null
) {
    var publicKey = ""
    var privateKey = ""
    var avatar = 0
    var actionPoints = 0
    var bonusActionPoints = 0
    var maxDailyActionPoints = 0
    var dialogPrice = 0
    var playerGroup = ""
    var freeLevel = true
    var freeLevelAmount = 0
    /** Millis of the last rewarded ad, and the day of the last `user` call (FIRST_CONNECTION). */
    var lastAd: Long? = null
    var lastConnection: LocalDate? = null
    /** Story position: episode index in data.json, moment index in it (null between episodes). */
    var episode = 0
    var moment: Int? = null
    var nextEpisode = 0
    var lastEpisode = -1
    var replaying = false
    var place: JsonElement? = null
    val purchaseTokens = mutableSetOf<String>()
    val notifications = mutableListOf<Map<String, Any>>()

    init { newKeys() }

    /** Every sign-in gives new keys; the old ones stop working. */
    fun newKeys() {
        publicKey = UUID.randomUUID().toString()
        privateKey = UUID.randomUUID().toString()
    }
}

class Call(val method: String, val path: List<String>, val params: Map<String, String>, var player: Player?) {
    fun param(name: String): String = params[name] ?: throw ApiError("400.1", "Missing parameter $name")
    fun int(name: String): Int = param(name).toIntOrNull() ?: throw ApiError("400.1", "Invalid parameter $name")
    fun me(): Player = player ?: throw ApiError("401.1", "Authentication required")
}

class GameServer(val port: Int = PORT) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Any?>>()
    private var server: HttpServer? = null
    var data: JsonObject = load()
        private set
    val players = mutableListOf<Player>()
    private var nextId = 1
    /** Requests seen, as "METHOD path", for tests to read. */
    val requests = mutableListOf<String>()
    /** Support messages received: player id (null when signed out), question id, message. */
    val supportMessages = mutableListOf<Triple<Int?, Int, String>>()
    /** Set by a test: the next API request gets this error (e.g. 426.1 update required, 500.1). */
    var failNext: ApiError? = null

    private fun load() = JsonParser().parse(File(DATA_FILE).readText()).asJsonObject

    /** Forgets players, requests and messages, and reloads data.json. */
    fun reset() = synchronized(this) {
        players.clear()
        requests.clear()
        supportMessages.clear()
        failNext = null
        nextId = 1
        data = load()
    }

    /** Declares a route; `{x}` in the path matches one segment, handed in Call.path. */
    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes += Triple(method, Regex(path.replace(Regex("\\{[a-z]+\\}"), "([^/]+)")), handler)
    }

    fun start(): GameServer {
        Endpoints.register(this)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    /** A new player with data.json's starting wallet. */
    fun addPlayer(firstName: String, email: String? = null, password: String? = null, facebookId: String? = null) = synchronized(this) {
        Player(nextId++, firstName, email, password, facebookId).also { p ->
            data["newPlayer"].asJsonObject.let {
                p.actionPoints = it["actionPoints"].asInt
                p.maxDailyActionPoints = it["maxDailyActionPoints"].asInt
                p.dialogPrice = it["dialogPrice"].asInt
                p.freeLevelAmount = it["freeLevelAmount"].asInt
            }
            players += p
        }
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(this) { requests += "${exchange.requestMethod} ${uri.path}" }
        if (!uri.path.startsWith("/v2/") && !uri.path.startsWith("/bma/v1/")) return asset(exchange, uri.path)
        val (status, json) = try {
            synchronized(this) {
                // The bank server's requests carry no keys nor signature.
                val player = if (uri.path.startsWith("/bma/v1/")) null else authenticate(exchange, uri.toString(), body)
                failNext?.let { failNext = null; throw it }
                val params = parseParams(uri.rawQuery) + parseBody(body)
                val handler = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                    regex.matchEntire(uri.path.substringAfter("/v2/").substringAfter("/bma/v1/"))
                        ?.takeIf { method == exchange.requestMethod }?.let { it.groupValues.drop(1) to handler }
                } ?: throw ApiError("404.1", "Unknown endpoint ${exchange.requestMethod} ${uri.path}")
                val call = Call(exchange.requestMethod, handler.first, params, player)
                val result = handler.second(call).takeIf { it != Unit }
                val notifications = call.player?.notifications?.toList().orEmpty()
                call.player?.notifications?.clear()
                200 to gson.toJson(mapOf("meta" to mapOf("notifications" to notifications), "data" to result))
            }
        } catch (e: ApiError) {
            e.code.substringBefore('.').toInt() to gson.toJson(mapOf("error" to mapOf("code" to e.code, "message" to e.message)))
        } catch (e: RuntimeException) {
            e.printStackTrace()
            500 to gson.toJson(mapOf("error" to mapOf("code" to "500.1", "message" to "Internal server error")))
        }
        send(exchange, status, json.toByteArray(), "application/json; charset=UTF-8")
    }

    /** Placeholder assets: a Live2D model archive for a known NPC, a silent sound, else a PNG. */
    private fun asset(exchange: HttpExchange, path: String) = when {
        path.contains("/live2d/") -> path.substringAfterLast('/').removeSuffix(".zip").let { name ->
            val known = data["npcs"].asJsonArray.map { it.asJsonObject["npc"].asJsonObject }
                .any { "${it["id"].asInt}-${it["security"].asString}" == name }
            if (known) send(exchange, 200, live2dArchive(name), "application/zip")
            else send(exchange, 404, "Not found".toByteArray(), "text/plain")
        }
        path.contains("/sound/") -> send(exchange, 200, SILENT_WAV, "audio/wav")
        else -> send(exchange, 200, PLACEHOLDER_PNG, "image/png")
    }

    /** A model folder's files: its model3.json and the texture it names. */
    private fun live2dArchive(name: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("$name.model3.json"))
            // This model3.json lists only a texture, and the archive holds no .moc3 file, unlike a
            // Cubism model3.json, which names its moc3 file under FileReferences.Moc.
            zip.write("""{"Version":3,"FileReferences":{"Textures":["texture_00.png"]}}""".toByteArray())
            zip.putNextEntry(ZipEntry("texture_00.png"))
            zip.write(PLACEHOLDER_PNG)
        }
    }.toByteArray()

    /** The player whose keys signed the request, null for the anonymous keys; a bad signature is refused. */
    private fun authenticate(exchange: HttpExchange, path: String, body: String): Player? {
        val publicKey = exchange.requestHeaders.getFirst("X-Lanvavel-Application") ?: "anonymous"
        val privateKey = if (publicKey == "anonymous") "anonymous"
            else players.firstOrNull { it.publicKey == publicKey }?.privateKey ?: throw ApiError("401.1", "Authentication required")
        val url = "http://${exchange.requestHeaders.getFirst("Host")}$path"
        val timestamp = exchange.requestHeaders.getFirst("X-Lanvavel-Timestamp")
        val signed = "$publicKey+${exchange.requestMethod}+$url+${if (body.isNotEmpty()) "$body+" else ""}$timestamp"
        if (exchange.requestHeaders.getFirst("X-Lanvavel-Signature") != hmacSha1(signed, privateKey)) throw ApiError("401.1", "Authentication required")
        return players.firstOrNull { it.publicKey == publicKey }
    }

    private fun parseParams(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun parseBody(body: String): Map<String, String> =
        if (body.trimStart().startsWith("{")) JsonParser().parse(body).asJsonObject.entrySet()
            .filter { !it.value.isJsonNull }.associate { it.key to it.value.asString }
        else parseParams(body)

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val PORT = 8089
        const val DATA_FILE = "stubs/gameserver/data.json"
        /** A 1x1 solid PNG, served for images (every other asset url). */
        val PLACEHOLDER_PNG: ByteArray = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")

        /** 0.1 s of silence: 8 kHz, 8-bit mono WAV. */
        val SILENT_WAV: ByteArray = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(836).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(800)
            repeat(800) { put(128.toByte()) }
        }.array()

        fun hmacSha1(value: String, key: String): String = Mac.getInstance("HmacSHA1").run {
            init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
            doFinal(value.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /** One server per test JVM, started on first use. */
        val shared: GameServer by lazy { GameServer().start() }
    }
}
