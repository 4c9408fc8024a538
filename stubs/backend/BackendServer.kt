// Stand-in for the app's API server, which can't be had: a small working backend on 127.0.0.1, its answers computed from seed.json and what the app sent.
package backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Starts the backend on `-Dbackend.port` (8787 by default) and blocks. */
fun main() {
    val server = BackendServer()
    val port = server.start(System.getProperty("backend.port")?.toIntOrNull() ?: 8787, wait = false)
    println("backend: listening on http://127.0.0.1:$port")
    Thread.currentThread().join()
}

/** The semantic ops whose support the app probes (op `rdic.ops`). */
private val SERVED_OPS = listOf("benefit.catalog", "benefit.mine", "benefit.buy", "benefit.order")

/** A bad input or a refused call: the HTTP status and the `{"code","message","msg"}` error body. */
class ApiError(val status: Int, override val message: String) : Exception(message)

/**
 * Semantic ops arrive as POST `/api/v1/app/client/a/b` (op "a.b", also in `X-ZQ-Semantic-Op`) with the params as
 * JSON; a success is the DTO itself with 200, an error a non-2xx status (400 for a service code such as 4301) with `{"code":..,"message":..,"msg":..}`.
 * Plain `/api/v1/...` paths get the `{"code":0,"msg":"","data":..}` envelope. State lives in memory.
 */
class BackendServer(seedText: String = BackendServer::class.java.getResource("/backend/seed.json")!!.readText()) {
    private val seed = Json.parseToJsonElement(seedText).jsonObject
    /** When this server started: the time of the system messages made from the seed's notices. */
    private val startedAt = System.currentTimeMillis()
    private val films = seed.arr("films").map { it.jsonObject }
    private val categories = seed.arr("categories").map { it.jsonObject }
    private val ids = AtomicLong(1000)
    private var engine: EmbeddedServer<*, *>? = null
    var baseUrl: String = ""
        private set

    private class Account(val userId: String, val account: String, var password: String, var nickname: String) {
        var email: String? = null
        var avatar = ""
        var sex = 0
        var birthday = ""
        val blocked = LinkedHashMap<String, Long>()
        val feedbacks = LinkedHashMap<String, Pair<JsonObject, MutableList<JsonObject>>>()

        var coins = 0L
        var vipUntil = 0L
        val ledger = mutableListOf<JsonObject>()
        val devices = LinkedHashMap<String, MutableMap<String, Any>>()
        val favorites = LinkedHashMap<String, Long>()
        val history = LinkedHashMap<String, JsonObject>()
        val subscriptions = LinkedHashMap<String, Long>()
        val likes = HashSet<String>()
        val readNotices = HashSet<String>()
        /** Message-centre session id → the time its messages were last marked read. */
        val msgReadAt = HashMap<String, Long>()
        val signDays = java.util.TreeSet<Long>()
        val tasksDone = HashMap<String, Int>()
        val exchanges = HashMap<String, JsonObject>()
        val claimed = HashSet<String>()
        var boundInviteCode: String? = null
        var doubledDay = -1L
        var downloadConcurrency = 1
        var downloadDay = -1L
        val downloadsToday = HashSet<String>()
        val downloaded = LinkedHashMap<String, java.util.TreeSet<Int>>()
        val benefits = LinkedHashMap<String, Long>()
        val benefitOrders = HashMap<String, JsonObject>()
        /** Cast seconds credited on [castDay]; the last heartbeat time of each cast session. */
        var castDay = -1L
        var castSeconds = 0L
        val castBeats = HashMap<String, Long>()
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Account>()
    private val refreshTokens = ConcurrentHashMap<String, Account>()
    private val comments = mutableListOf<JsonObject>()
    /** Danmaku sent in the run, after the seed's (another viewer's, as sent with type 1 scroll). */
    private val danmakus = seed.arr("danmaku").map { it.jsonObject }.toMutableList()
    private val reviews = mutableListOf<JsonObject>()
    private val danmakuReports = mutableListOf<JsonObject>()
    private val likeCounts = HashMap<String, Long>()
    private val usedCards = HashSet<String>()
    /** PC scan codes by scanCode: its scene, the account that scanned it, and whether it is settled. */
    private val pcCodes = HashMap<String, MutableMap<String, Any?>>()
    /** Phone confirmations by userId, oldest first. */
    private val phoneConfirms = HashMap<String, MutableList<MutableMap<String, Any?>>>()
    private val captchas = HashMap<String, String>()
    private val emailCodes = HashMap<String, String>()
    private val keyPair = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" +
        java.util.Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyPair.public.encoded) + "\n-----END PUBLIC KEY-----"

    /** The password field [key]: RSA-encrypted with [publicKeyPem] (Base64) when `encrypted` is true. */
    private fun password(p: JsonObject, key: String = "password"): String {
        val raw = p.reqStr(key)
        if (!p.bool("encrypted")) return raw
        return try {
            val cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(javax.crypto.Cipher.DECRYPT_MODE, keyPair.private) }
            String(cipher.doFinal(java.util.Base64.getDecoder().decode(raw)))
        } catch (e: java.security.GeneralSecurityException) {
            throw ApiError(400, "password not decryptable")
        } catch (e: IllegalArgumentException) {
            throw ApiError(400, "password not decryptable")
        }
    }

    /** Starts on 127.0.0.1:[port] (0: a free port); returns the port. */
    fun start(port: Int = 0, wait: Boolean = false): Int {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                post("/api/v1/app/client/{path...}") {
                    val op = call.request.headers["X-ZQ-Semantic-Op"]
                        ?: call.parameters.getAll("path").orEmpty().joinToString(".")
                    val body = call.receiveText()
                    val (status, text) = answer(op, body, call.request.headers["Authorization"])
                    call.respondText(text, ContentType.Application.Json, HttpStatusCode.fromValue(status))
                }
                // The hot-update service (hotplug.baseUrl = <server>/hotplug/): patch/check and patch/report.
                post("/hotplug/patch/{op}") {
                    val body = call.receiveText()
                    val (status, text) = try {
                        200 to hotplug(call.parameters["op"].orEmpty(), Json.parseToJsonElement(body).jsonObject).toString()
                    } catch (e: ApiError) {
                        error(e.status, e.message)
                    } catch (e: IllegalArgumentException) {
                        error(400, "malformed JSON")
                    }
                    call.respondText(text, ContentType.Application.Json, HttpStatusCode.fromValue(status))
                }
                // A hot-update package named in the seed's `hotplug` entry (its upgrade, patch or rescue patch).
                get("/hotplug/package/{id}") {
                    val entry = hotplugPackages().firstOrNull { it.str("id") == call.parameters["id"] }
                    if (entry == null) {
                        call.respondText(error(404, "no such package").second, ContentType.Application.Json, HttpStatusCode.NotFound)
                    } else {
                        call.respondBytes(packageBytes(entry), ContentType("application", "vnd.android.package-archive"))
                    }
                }
                get("/media/{videoId}/{episode}") {
                    val video = call.parameters["videoId"].orEmpty()
                    // Covers (/media/VIDEO/cover) and preset avatars (/media/avatar/aN): one solid shape each, coloured by name.
                    if (call.parameters["episode"] == "cover" || video == "avatar") {
                        val rgb = "$video/${call.parameters["episode"]}".hashCode() and 0xffffff
                        return@get call.respondBytes(skinPng(rgb, dot = video == "avatar"), ContentType.Image.PNG)
                    }
                    val episode = call.parameters["episode"]?.substringBefore('.')?.toIntOrNull() ?: 0
                    val film = films.firstOrNull { it.str("id") == video }
                    if (film == null || episode !in 1..film.int("totalEpisodes")) {
                        call.respondText(error(404, "no such episode").second, ContentType.Application.Json, HttpStatusCode.NotFound)
                    } else if (call.parameters["episode"].orEmpty().endsWith(".m3u8")) {
                        // Downloads: an HLS playlist whose one segment is the episode's WAV, as long as the film's episodes.
                        val seconds = film.int("episodeSeconds")
                        call.respondText("#EXTM3U\n#EXT-X-TARGETDURATION:$seconds\n#EXTINF:$seconds.0,\n$episode.wav\n#EXT-X-ENDLIST\n",
                            ContentType("application", "vnd.apple.mpegurl"))
                    } else {
                        call.respondBytes(toneWav(episode, film.int("episodeSeconds")), ContentType("audio", "wav"))
                    }
                }
                get("/skin/{shape}/{file}") {
                    val rgb = call.parameters["file"]?.removeSuffix(".png")?.takeIf { it.length == 6 }?.toIntOrNull(16)
                    val shape = call.parameters["shape"]
                    if (rgb == null || shape !in setOf("fill", "dot")) {
                        call.respondText(error(404, "no such skin image").second, ContentType.Application.Json, HttpStatusCode.NotFound)
                    } else {
                        call.respondBytes(skinPng(rgb, dot = shape == "dot"), ContentType.Image.PNG)
                    }
                }
            }
        }
        engine = server
        server.start(wait = false)
        val bound = runBlocking { server.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$bound"
        if (wait) Thread.currentThread().join()
        return bound
    }

    fun stop() {
        engine?.stop(100, 500)
    }

    /** The answer to [op] with [body]: status and JSON text. */
    fun answer(op: String, body: String, authorization: String?): Pair<Int, String> = try {
        val params = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body) as? JsonObject
            ?: throw ApiError(400, "params must be a JSON object")
        val user = authorization?.removePrefix("Bearer ")?.let { accessTokens[it] }
        synchronized(this) { 200 to handle(op, params, user).toString() }
    } catch (e: ApiError) {
        error(e.status, e.message)
    } catch (e: kotlinx.serialization.SerializationException) {
        error(400, "malformed JSON")
    }

    /**
     * The hot-update check from the seed's optional `hotplug` entry: its `upgrade` (a base package) when its version is
     * above the app's base version, else its `patch` when the patch is for this base version and not the one loaded,
     * else no update; `rescue` answers its `rescue` patch for this base version. The packages take the resource keys
     * the app asked with (a key left out of the request is the app's default, "default").
     */
    private fun hotplug(op: String, p: JsonObject): JsonObject = when (op) {
        "check", "rescue" -> {
            val entry = seed["hotplug"] as? JsonObject
            val base = p.str("baseVersion")
            val upgrade = (entry?.get("upgrade") as? JsonObject)?.takeIf { op == "check" && semver(it.str("version")) > semver(base) }
            val patch = (entry?.get(if (op == "check") "patch" else "rescue") as? JsonObject)
                ?.takeIf { it.str("baseVersion").let { b -> b.isEmpty() || b == base } && it.str("version") != p.str("patchVersion") }
            fun key(name: String) = (p[name] as? JsonPrimitive)?.contentOrNull ?: "default"
            fun pkg(o: JsonObject, type: Int, key: String) = packageBytes(o).let { bytes ->
                obj("updatePackageId" to o.str("id"), "updatePackageType" to type, "version" to o.str("version"),
                    "fileSize" to bytes.size.toLong(), "fileMd5" to md5Hex(bytes),
                    "downloadUrl" to "$baseUrl/hotplug/package/${o.str("id")}", "resourceKey" to key)
            }
            when {
                upgrade != null -> obj("hasUpdate" to true, "taskId" to "task-${upgrade.str("id")}", "updateDesc" to upgrade.str("desc"),
                    "forceUpdate" to true, "upgrade" to pkg(upgrade, 2, key("baseResourceKey")))
                patch != null -> obj("hasUpdate" to true, "taskId" to "task-${patch.str("id")}", "updateDesc" to patch.str("desc"),
                    "installTimeout" to patch.long("installTimeout"), "quickApply" to patch.bool("quickApply"),
                    "patch" to pkg(patch, 1, key("patchResourceKey")))
                else -> obj("hasUpdate" to false)
            }
        }
        "report" -> {
            if (p.str("taskId").isEmpty() || p.str("eventType").isEmpty()) throw ApiError(400, "taskId and eventType are required")
            obj("success" to true)
        }
        else -> throw ApiError(404, "no such hotplug op")
    }

    /** The seed's hot-update packages: the `hotplug` entry's upgrade, patch and rescue patch. */
    private fun hotplugPackages(): List<JsonObject> = (seed["hotplug"] as? JsonObject)
        ?.let { e -> listOf("upgrade", "patch", "rescue").mapNotNull { e[it] as? JsonObject } }.orEmpty()

    /** A package's bytes, made from its id and version: its `fileSize` long (4096 when not given). */
    private fun packageBytes(o: JsonObject): ByteArray {
        val text = "hotplug package ${o.str("id")} ${o.str("version")}\n".toByteArray()
        return ByteArray(o.long("fileSize").takeIf { it > 0 }?.toInt() ?: 4096) { text[it % text.size] }
    }

    private fun md5Hex(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** "v1.2.3-beta" → 1.2.3 as one comparable number; a missing or bad part is 0. */
    private fun semver(v: String): Long = v.trim().removePrefix("v").substringBefore("-").split('.')
        .let { parts -> (0..2).fold(0L) { acc, i -> acc * 100_000 + (parts.getOrNull(i)?.toLongOrNull() ?: 0L) } }

    /** A service code beyond HTTP's range (4301 ...) goes out as 400 with the code in the body. */
    private fun error(status: Int, message: String): Pair<Int, String> =
        (if (status in 100..599) status else 400) to buildJsonObject { put("code", status); put("message", message); put("msg", message) }.toString()

    private fun handle(op: String, p: JsonObject, user: Account?): JsonElement {
        fun me(): Account = user ?: throw ApiError(401, "login required")
        return when (op) {
            // ---- catalogue
            "type.listActive" -> {
                val list = categories.filter { c ->
                    c.str("parentId").ifEmpty { "0" } == p.str("categoryId").ifEmpty { "0" } &&
                        (p.optStr("keyword") == null || c.str("name").contains(p.optStr("keyword")!!))
                }.sortedBy { it.int("sortOrder") }.map { it.with("status", 1) }
                val dataId = list.hashCode().toString(16)
                if (p.optStr("etag") == dataId) obj("success" to true, "unchanged" to true, "dataId" to dataId)
                else page(list, p.reqInt("page"), p.reqInt("pageSize")) { items, info ->
                    obj("success" to true, "types" to items, "pageinfo" to info, "dataId" to dataId)
                }
            }
            "filter.dimensions" -> obj(
                "success" to true, "message" to "",
                "dimensions" to JsonArray(seed.arr("dimensions").map { d ->
                    val dim = d.jsonObject
                    val options = dim.arr("options").mapIndexed { j, o -> o.jsonObject.with("dimensionId", dim.str("id")).with("sortOrder", j) }
                    dim.with("options", JsonArray(options))
                } + obj("id" to "sort", "name" to "排序", "code" to "sort", "sortOptions" to seed.arr("sorts"))
                    + obj("id" to "billing", "name" to "付费", "code" to "billing", "billingOptions" to arr(obj("billing" to "all", "label" to "全部", "order" to 1),
                        obj("billing" to "free", "label" to "免费", "order" to 2), obj("billing" to "vip", "label" to "会员", "order" to 3),
                        obj("billing" to "coin", "label" to "金币", "order" to 4)))),
            )
            "video.categoryList" -> {
                val filters = p["filters"]?.jsonArray.orEmpty().map { it.jsonObject.str("dimensionCode") to it.jsonObject.str("optionId") }
                val list = films.filter { f ->
                    (p.str("categoryId").isEmpty() || f.str("categoryId") == p.str("categoryId")) &&
                        filters.all { (code, option) -> option in f["dims"]?.jsonObject?.str(code).orEmpty().split(',') } &&
                        p.str("billing").let { it.isEmpty() || it == f.str("billing").ifEmpty { if (f.int("vipLevel") > 0) "vip" else "free" } }
                }
                videoPage(sorted(list, p.str("sort")), p)
            }
            "video.search" -> {
                val keyword = p.reqStr("keyword").trim()
                if (keyword.isEmpty()) throw ApiError(400, "keyword is empty")
                val list = films.filter { f ->
                    listOf("title", "actors", "director", "tags").any { f.str(it).contains(keyword, ignoreCase = true) } &&
                        (p.optStr("categoryId") == null || f.str("categoryId") == p.optStr("categoryId"))
                }
                videoPage(sorted(list, p.str("sort")), p) { it.with("highlightMatch", keyword) }
            }
            "video.suggest" -> {
                val keyword = p.reqStr("keyword").trim()
                obj("videos" to JsonArray(films.filter { keyword.isNotEmpty() && it.str("title").contains(keyword) }.take(10).map(::video)))
            }
            "search.config" -> obj(
                "defaultKeyword" to seed["searchConfig"]!!.jsonObject.str("defaultKeyword"),
                "hotSearchData" to obj("title" to "热搜", "items" to JsonArray(films.sortedByDescending { it.long("playCount") }.mapIndexed { i, f ->
                    obj("rank" to i + 1, "heatValue" to f.long("playCount"), "video" to video(f))
                })),
            )
            "video.detail" -> obj("success" to true, "message" to "", "video" to detail(film(p.reqStr("videoId", "id"))))
            "resolve.episodes" -> {
                val f = film(p.reqStr("videoId", "id"))
                obj("videoId" to f.str("id"), "episodes" to JsonArray((1..f.int("totalEpisodes")).map { episode(f, it) }))
            }
            "resolve.qualities" -> {
                val f = film(p.reqStr("videoId", "id"))
                val n = p.reqInt("episodeNum")
                if (n !in 1..f.int("totalEpisodes")) throw ApiError(404, "no such episode")
                if (f.int("vipLevel") > 0 && !vipActive(user)) throw ApiError(4030, "会员专享")
                // A member may play every quality: the seed's isVipOnly marks hold for others only.
                val qualities = f["qualities"]?.jsonArray?.map { q -> if (vipActive(user)) q.jsonObject.with("isVipOnly", false) else q }
                obj("qualities" to (qualities?.let(::JsonArray) ?: arr(obj("code" to "480P", "label" to "标清"))), "exchangeToken" to exchangeToken(f, n),
                    "expiresAt" to now() + 3_600_000L).withPrefetchEcho(p)
            }
            // The exchange token of resolve.qualities names the film and episode; the answer is the stand-in's own media.
            // Both stream ops answer a request marked prefetch with "prefetch": true (the server takes it as a prefetch).
            "resolve.exchange" -> {
                val f = film(p.reqStr("videoId"))
                val n = p.reqInt("playId")
                if (p.reqStr("exchangeToken") != exchangeToken(f, n)) throw ApiError(410, "exchange token expired")
                obj("quality" to p.reqStr("quality"), "playUrl" to mediaUrl(f, n), "expiresIn" to 3600).withPrefetchEcho(p)
            }
            // Category "99" is the home (recommend) tab: every channel's banners and modules.
            "banner.list" -> obj("banners" to JsonArray(seed.arr("banners").map { it.jsonObject }
                .filter { p.optStr("categoryId").let { c -> c == null || c == HOME_TAB || it.str("categoryId") == c } }
                .map { b -> b.with("coverUrl", "$baseUrl/media/${b.str("videoId")}/cover").with("imageUrl", "$baseUrl/media/${b.str("videoId")}/cover")
                    .with("linkType", 1).with("linkId", b.str("videoId")).with("status", 1).with("video", video(film(b.str("videoId")))) }))
            "home.load" -> obj("list" to JsonArray(categories.filter { it.int("isChannel") == 1 }
                .filter { p.optStr("categoryId").let { c -> c == null || c == HOME_TAB || it.str("id") == c } }
                .map { c -> obj("id" to c.str("id"), "name" to c.str("name"), "k" to "manual", "cover" to "vertical", "layout" to "scroll",
                    "displayCount" to 6, "items" to JsonArray(films.filter { it.str("categoryId") == c.str("id") }.map(::video))) }
                // The home tab ends with the guess-you-like module: the first page of home.guessYouLike (40 a page).
                .let { modules -> if (p.optStr("categoryId").let { it != null && it != HOME_TAB }) modules else modules + obj("id" to "guess",
                    "name" to "猜你喜欢", "k" to "guess", "cover" to "vertical", "layout" to "grid", "displayCount" to 40,
                    "items" to JsonArray(films.sortedByDescending { it.long("playCount") }.take(40).map(::video))) }))
            "home.guessYouLike" -> {
                val c = p.optStr("categoryId")
                val list = films.filter { c == null || c == HOME_TAB || it.str("categoryId") == c }.sortedByDescending { it.long("playCount") }
                val index = p.int("pageIndex", 1)
                page(list.map(::video), index, p.int("pageSize", 20)) { items, info ->
                    obj("success" to true, "message" to "", "guessYouLike" to obj("title" to "猜你喜欢", "videos" to items,
                        "hasMore" to (index < info.int("pages")), "pageinfo" to info))
                }
            }
            // Each film's episodes air one a day from its year's first day onwards; a day lists the films updating on it.
            "calendar.videos" -> {
                val day = runCatching { java.time.LocalDate.parse(p.reqStr("playDate")) }.getOrElse { throw ApiError(400, "bad playDate") }
                val list = films.filter { (day.dayOfYear - 1) % 7 < it.int("totalEpisodes").coerceAtMost(7) && day.year >= it.int("year") }
                val index = p.int("pageIndex", 1)
                page(list, index, p.int("pageSize", 30)) { items, info ->
                    val entries = items.map { it.jsonObject }.map { f ->
                        obj("videoId" to f.str("id"), "videoName" to f.str("title"), "coverUrl" to "$baseUrl/media/${f.str("id")}/cover",
                            "episodeNum" to ((day.dayOfYear - 1) % 7 + 1).toString(), "updateDesc" to "更新至第${(day.dayOfYear - 1) % 7 + 1}集",
                            "channelId" to f.str("categoryId"), "categoryId" to f.str("categoryId"),
                            "categoryName" to categories.firstOrNull { it.str("id") == f.str("categoryId") }?.str("name").orEmpty(),
                            "typeItemName" to f.str("tags"), "isVip" to if (f.int("vipLevel") > 0) 1 else 0,
                            "isFavorite" to if (user != null && f.str("id") in user.favorites) 1 else 0,
                            "isSubscribed" to if (user != null && f.str("id") in user.subscriptions) 1 else 0,
                            "description" to f.str("description"), "year" to f.int("year"), "area" to f.str("area"))
                    }
                    obj("data" to arr(obj("playDate" to day.toString(), "updateTime" to "20:00", "videoCalendarData" to JsonArray(entries))),
                        "channels" to JsonArray(list.groupBy { it.str("categoryId") }.map { (id, fs) ->
                            obj("channelId" to id, "name" to categories.firstOrNull { it.str("id") == id }?.str("name").orEmpty(), "count" to fs.size) }),
                        "pageinfo" to info)
                }
            }
            "engagement.counts" -> obj("items" to JsonArray(p.reqList("videoIds").map { id ->
                obj("videoId" to id, "likeCount" to (likeCounts[id] ?: 0), "favoriteCount" to accounts.values.count { id in it.favorites })
            }))
            "notice.list" -> page(seed.arr("notices").map { it.jsonObject.with("isRead", if (user?.readNotices?.contains(it.jsonObject.str("id")) == true) 1 else 0) },
                p.int("pageIndex", 1), p.int("pageSize", 10)) { items, info -> obj("success" to true, "message" to "", "notices" to items, "pageinfo" to info) }
            "notice.popupList" -> obj("firstOpen" to (user == null || user.readNotices.isEmpty()), "notices" to JsonArray(seed.arr("notices").map { it.jsonObject }
                .filter { it.bool("popup") }.map { it.with("read", user?.readNotices?.contains(it.str("id")) == true) }))
            "notice.popupRead" -> {
                val known = seed.arr("notices").map { it.jsonObject.str("id") }
                val marked = p.reqList("noticeIds").filter { it in known && me().readNotices.add(it) }
                obj("marked" to marked.size)
            }
            // ---- welfare: tasks, sign-in, wallet, VIP centre, coin exchanges, activities, invites
            "task.list" -> {
                val signed = user?.signDays?.contains(bizDay()) == true
                obj("coinBalance" to (user?.coins ?: 0), "vipStatus" to if (vipActive(user)) 1 else 0,
                    "vipLabel" to if (vipActive(user)) "VIP" else "", "vipExpireTime" to vipExpire(user).orEmpty(),
                    "tasks" to JsonArray(seed.arr("tasks").map { it.jsonObject }.map { t ->
                        val done = user?.tasksDone?.get("${bizDay()}:${t.str("id")}") ?: 0
                        val total = user?.tasksDone?.filterKeys { it.endsWith(":" + t.str("id")) }?.values?.sum() ?: 0
                        t.with("completedCount", done).with("status", if (t.int("dailyLimit") in 1..done || t.int("totalLimit") in 1..total || (t.int("taskType") == 1 && signed)) 1 else 0)
                    }), "todaySigned" to signed, "currentSignDays" to streak(user), "continuousSignDays" to streak(user))
            }
            "signin.preview" -> {
                val rewards = seed.arr("signInRewards").map { (it.jsonPrimitive.longOrNull ?: 0L) }
                val signed = user?.signDays?.contains(bizDay()) == true
                val streak = streak(user)
                // A 7-day cycle: the days of the current run signed so far, today the next one unless signed.
                val inCycle = if (signed) (streak - 1) % rewards.size + 1 else streak % rewards.size
                val today = if (signed) inCycle else inCycle + 1
                obj("days" to JsonArray(rewards.mapIndexed { i, coins ->
                    obj("day" to i + 1, "coins" to coins, "isSigned" to (i + 1 <= inCycle), "isToday" to (i + 1 == today),
                        "isMilestone" to (i + 1 == rewards.size), "doubled" to (signed && i + 1 == today && user?.doubledDay == bizDay()))
                }), "continuousSignDays" to streak, "isSigned" to signed, "currentDay" to today, "nextReward" to rewards[today % rewards.size],
                    "canSign" to (user != null && !signed), "cycleDays" to rewards.size, "todaySignCoin" to rewards[today - 1],
                    "totalSignedThisMonth" to (user?.signDays?.count { java.time.LocalDate.ofEpochDay(it).month == java.time.LocalDate.ofEpochDay(bizDay()).month } ?: 0),
                    "signedDates" to JsonArray(user?.signDays?.map { JsonPrimitive(java.time.LocalDate.ofEpochDay(it).toString()) }.orEmpty()),
                    "makeupTargetDay" to if (user != null && !user.signDays.contains(bizDay() - 1) && user.signDays.isNotEmpty()) inCycle.coerceAtLeast(1) else null)
            }
            "signin.sign" -> {
                val a = me()
                if (!a.signDays.add(bizDay())) throw ApiError(409, "今日已签到")
                val rewards = seed.arr("signInRewards").map { (it.jsonPrimitive.longOrNull ?: 0L) }
                val streak = streak(a)
                val coins = rewards[(streak - 1) % rewards.size]
                credit(a, coins, 1, "每日签到")
                a.tasksDone["${bizDay()}:t1"] = 1
                obj("success" to true, "message" to "签到成功，+$coins 金币", "rewardAmount" to coins, "newSignDays" to streak,
                    "doubleCoin" to coins, "milestoneReward" to null)
            }
            "signin.makeup" -> {
                val a = me()
                val missed = bizDay() - 1
                if (a.signDays.isEmpty() || !a.signDays.add(missed)) throw ApiError(409, "没有可补签的日期")
                val rewards = seed.arr("signInRewards").map { (it.jsonPrimitive.longOrNull ?: 0L) }
                val coins = rewards[0]
                credit(a, coins, 1, "补签")
                obj("success" to true, "message" to "补签成功，+$coins 金币", "rewardAmount" to coins, "newSignDays" to streak(a))
            }
            "signin.doubleStatus" -> {
                val signed = user?.signDays?.contains(bizDay()) == true
                val rewards = seed.arr("signInRewards").map { (it.jsonPrimitive.longOrNull ?: 0L) }
                obj("success" to true, "status" to when {
                    !signed -> "unavailable"
                    user?.doubledDay == bizDay() -> "granted"
                    else -> "claimable"
                }, "dateKey" to java.time.LocalDate.ofEpochDay(bizDay()).toString().replace("-", "").toInt(), "taskCode" to "daily_sign_double",
                    "doubleReward" to obj("amount" to rewards[(streak(user) - 1).coerceAtLeast(0) % rewards.size]))
            }
            "task.complete", "share.report" -> {
                val a = me()
                val code = p.optStr("taskCode") ?: p.optStr("taskId") ?: if (op == "share.report") "share" else throw ApiError(400, "taskCode missing")
                if (code == "daily_sign_double") {
                    if (!a.signDays.contains(bizDay()) || a.doubledDay == bizDay()) throw ApiError(409, "今日签到奖励不能翻倍")
                    val rewards = seed.arr("signInRewards").map { (it.jsonPrimitive.longOrNull ?: 0L) }
                    val coins = rewards[(streak(a) - 1) % rewards.size]
                    a.doubledDay = bizDay()
                    credit(a, coins, 1, "签到翻倍")
                    return obj("success" to true, "message" to "翻倍成功，+$coins 金币", "rewardType" to 1, "rewardAmount" to coins, "viewCredit" to 0)
                }
                val task = seed.arr("tasks").map { it.jsonObject }.firstOrNull { it.str("taskCode") == code || it.str("id") == code }
                    ?: throw ApiError(404, "no such task")
                val key = "${bizDay()}:${task.str("id")}"
                val done = a.tasksDone[key] ?: 0
                if (task.int("dailyLimit") in 1..done) throw ApiError(409, "今日任务次数已用完")
                if (task.int("totalLimit") in 1..a.tasksDone.filterKeys { it.endsWith(":" + task.str("id")) }.values.sum()) throw ApiError(409, "任务已完成")
                a.tasksDone[key] = done + 1
                val amount = task.long("rewardAmount")
                when (task.int("rewardType")) {
                    1 -> credit(a, amount, 1, task.str("name"))
                    2 -> a.vipUntil = maxOf(a.vipUntil, now()) + amount * 3_600_000L
                }
                obj("success" to true, "message" to "任务完成", "rewardType" to task.int("rewardType"), "rewardAmount" to amount, "viewCredit" to 0)
            }
            "wallet.info" -> {
                val a = me()
                obj("coinBalance" to a.coins, "totalCharged" to 0, "totalEarned" to a.ledger.filter { it.long("amount") > 0 }.sumOf { it.long("amount") },
                    "totalSpent" to -a.ledger.filter { it.long("amount") < 0 }.sumOf { it.long("amount") })
            }
            "task.config" -> seed["taskConfigs"]?.jsonObject?.get(p.reqStr("taskCode"))?.jsonObject?.with("found", true) ?: obj("found" to false)
            "vip.plans" -> obj("currentVipLevelId" to if (vipActive(user)) "vip" else "", "currentVipExpireAt" to vipExpire(user).orEmpty(),
                "groups" to JsonArray(seed.arr("vipLevels").map { it.jsonObject }.filterNot { it.bool("isFree") }.map { level ->
                    obj("name" to level.str("name"), "levelId" to level.str("levelId"), "maxDevices" to seed.int("maxDevices"),
                        "maxConcurrentDevices" to 1, "dailyDownloadLimit" to 20, "plans" to JsonArray(seed.arr("plans").map { it.jsonObject }
                            .filter { it.str("levelId") == level.str("levelId") }.map { plan ->
                                obj("id" to plan.str("id"), "levelId" to plan.str("levelId"), "durationHours" to plan.int("days") * 24,
                                    "cost" to plan.long("coinPrice"), "displayName" to plan.str("name"), "originalDuration" to plan.int("days"), "originalUnit" to 2)
                            }))
                }))
            "skin.list" -> skins()
            "skin.detail" -> skins().map { it.jsonObject }.firstOrNull { it.str("skinsId") == p.reqStr("skinsId") }
                ?: throw ApiError(404, "no such skin")
            "ui.version" -> obj("uiVersion" to 1, "templateVersion" to 1, "skinVersion" to seed.arr("skins").size)
            "ui.config" -> if (p.int("uiVersion") == 1) obj("notModified" to true, "uiVersion" to 1)
                else obj("skins" to skins(), "defaultSkinId" to "s1", "defaultSkinIdLight" to "s1", "defaultSkinIdDark" to "s2",
                    "uiVersion" to 1, "templateVersion" to 1,
                    // The seed's template pages, each layout as JSON text.
                    "pageTemplates" to JsonArray(seed.arr("pageTemplates").map { it.jsonObject }.map { t ->
                        obj("pageId" to t.str("pageId"), "layout" to t["layout"].toString(), "templateVersion" to 1)
                    }))
            "vip.info" -> obj("currentLevelId" to if (vipActive(user)) "vip" else "", "vipName" to if (vipActive(user)) "VIP" else "",
                "isVip" to vipActive(user), "expireTime" to vipExpire(user), "coinBalance" to (user?.coins ?: 0), "maxDevices" to seed.int("maxDevices"),
                "maxConcurrent" to 1, "downloadEnabled" to vipActive(user), "dailyDownloadLimit" to if (vipActive(user)) 20 else 0,
                "tiers" to JsonArray(seed.arr("vipLevels").map { it.jsonObject }.filter { vipActive(user) && !it.bool("isFree") }.map { level ->
                    obj("levelId" to level.str("levelId"), "levelCode" to level.int("levelCode"), "name" to level.str("name"),
                        "expireTime" to vipExpire(user).orEmpty(), "isCurrent" to true)
                }))
            // ---- benefit shop: skins sold for coins, owned for good once bought
            // a seed that turns benefit.center off describes a server without the benefit ops
            "rdic.ops" -> obj("ops" to JsonArray(SERVED_OPS.takeIf { (seed["clientConfig"] as? JsonObject)?.str("benefit.center") != "0" }.orEmpty().map(::JsonPrimitive)))
            "benefit.catalog" -> obj("version" to "1", "skus" to JsonArray(benefitSkus()),
                "tops" to arr(obj("id" to "cosmetic", "name" to "装扮", "sort" to 1, "children" to JsonArray(benefitSkus().map { it.str("category") }.distinct()
                    .mapIndexed { i, c -> obj("id" to c, "name" to mapOf("app_skin" to "主题皮肤", "danmaku_skin" to "弹幕皮肤")[c].orEmpty(), "sort" to i) })),
                    obj("id" to "mine", "name" to "我的", "sort" to 2)), "cardGroups" to JsonArray(emptyList()))
            "benefit.mine" -> obj("serverTimeMs" to now(), "items" to JsonArray(me().benefits.map { (key, _) ->
                obj("benefitKey" to key, "active" to true)
            }))
            "benefit.buy" -> {
                val a = me()
                val key = p.reqStr("orderKey")
                a.benefitOrders[key]?.let { return it.with("duplicate", true) }
                val sku = benefitSkus().firstOrNull { it.str("skuId") == p.reqStr("skuId") } ?: throw ApiError(404, "no such sku")
                if (sku.str("benefitKey") in a.benefits) throw ApiError(409, "已永久拥有")
                if (a.coins < sku.long("coinPrice")) throw ApiError(400, "金币不足")
                if (sku.long("coinPrice") > 0) credit(a, -sku.long("coinPrice"), 2, sku.str("displayName"))
                a.benefits[sku.str("benefitKey")] = now()
                obj("orderId" to "b" + ids.incrementAndGet(), "status" to "success", "duplicate" to false).also { a.benefitOrders[key] = it }
            }
            "benefit.activate" -> throw ApiError(404, "no such card")
            "benefit.order" -> me().benefitOrders[p.reqStr("orderKey")]?.let { obj("found" to true, "status" to it.str("status")) } ?: obj("found" to false)
            // Members may cache 3 episodes at once, others 1; a choice above the limit is refused with the limit.
            "download.concurrency" -> {
                val a = me()
                val max = if (vipActive(a)) 3 else 1
                val vip = seed.arr("vipLevels").map { it.jsonObject }.first { !it.bool("isFree") }
                obj("options" to JsonArray((1..3).map { v ->
                    obj("value" to v, "locked" to (v > max), "unlockLevelCode" to if (v > max) vip.int("levelCode").toString() else null,
                        "unlockLevelName" to if (v > max) vip.str("name") else null)
                }), "currentMax" to max, "selected" to a.downloadConcurrency.coerceAtMost(max),
                    "currentLevelCode" to if (vipActive(a)) vip.int("levelCode").toString() else "0")
            }
            "download.concurrency.select" -> {
                val a = me()
                val max = if (vipActive(a)) 3 else 1
                val value = p.int("value")
                if (value !in 1..3) throw ApiError(400, "bad value")
                if (value <= max) a.downloadConcurrency = value
                obj("accepted" to (value <= max), "selected" to a.downloadConcurrency.coerceAtMost(max), "currentMax" to max)
            }
            // Downloads: members (or holders of the download benefit) may start 20 episodes a day, others none;
            // an episode counts once a day, and the media URL is handed out only within the quota.
            "download.quota" -> downloadQuota(me())
            "download.episodes" -> {
                val f = film(p.reqStr("videoId"))
                obj("videoTitle" to f.str("title"), "episodes" to JsonArray((1..f.int("totalEpisodes")).map { n ->
                    obj("id" to n, "name" to "第${n}集", "episodeNumber" to n, "isVip" to (f.int("vipLevel") > 0))
                }))
            }
            "download.resolve" -> {
                val a = me()
                val f = film(p.reqStr("videoId"))
                val n = p.reqInt("episodeNum")
                if (n !in 1..f.int("totalEpisodes")) throw ApiError(404, "no such episode $n")
                if (f.int("vipLevel") > 0 && !vipActive(a)) throw ApiError(403, "会员专享")
                val key = "${f.str("id")}:$n"
                val quota = downloadQuota(a)
                if (key !in a.downloadsToday && quota.int("remainToday") <= 0) throw ApiError(429, "今日下载次数已用完")
                a.downloadsToday.add(key)
                a.downloaded.getOrPut(f.str("id")) { java.util.TreeSet() }.add(n)
                obj("downloadUrl" to downloadUrl(f, n), "isClientParse" to false)
            }
            // Batch downloads: an order marks each asked episode ok / cached / no_source (ids outside the film or
            // members-only ones for others) and spends the quota on the ok ones while it lasts, answering what remains;
            // the batch id carries the video id, and a credential is a resolve within the quota. The concurrency limit
            // is the account level's cap (3 for members, 1 for others); the app lowers it to the user's choice.
            "download.batch.order" -> {
                val a = me()
                val f = film(p.reqStr("videoId"))
                if (downloadQuota(a).int("remainToday") <= 0) throw ApiError(429, "今日下载次数已用完")
                val cached = a.downloaded[f.str("id")].orEmpty()
                val episodes = JsonArray((p["episodes"] as? JsonArray ?: throw ApiError(400, "missing episodes")).map {
                    val n = it.jsonPrimitive.content.toInt()
                    val reason = when {
                        n !in 1..f.int("totalEpisodes") || (f.int("vipLevel") > 0 && !vipActive(a)) -> "no_source"
                        n in cached -> "cached"
                        else -> "ok"
                    }
                    if (reason == "ok" && downloadQuota(a).int("remainToday") > 0) a.downloadsToday.add("${f.str("id")}:$n")
                    obj("episodeNum" to n, "eligible" to (reason == "ok"), "reason" to reason, "quality" to p.str("quality"))
                })
                val remain = downloadQuota(a).int("remainToday")
                obj("batchId" to "bd-${f.str("id")}-${ids.incrementAndGet()}", "expireAt" to now() / 1000 + 3600,
                    "concurrencyLimit" to downloadConcurrencyCap(a), "quotaRemain" to obj("daily" to remain, "total" to remain),
                    "episodes" to episodes)
            }
            "download.batch.credential", "download.batch.release" -> {
                val a = me()
                val f = film(p.reqStr("batchId").split('-').getOrNull(1) ?: throw ApiError(404, "no such batch"))
                val n = p.reqInt("episodeNum")
                val concurrency = obj("limit" to downloadConcurrencyCap(a), "active" to 0)
                if (op == "download.batch.release") return obj("released" to true, "concurrency" to concurrency)
                if (n !in 1..f.int("totalEpisodes")) throw ApiError(404, "no such episode $n")
                val key = "${f.str("id")}:$n"
                if (key !in a.downloadsToday && downloadQuota(a).int("remainToday") <= 0) throw ApiError(429, "今日下载次数已用完")
                a.downloadsToday.add(key)
                a.downloaded.getOrPut(f.str("id")) { java.util.TreeSet() }.add(n)
                obj("downloadUrl" to downloadUrl(f, n), "expiresIn" to 600, "concurrency" to concurrency, "isClientParse" to false)
            }
            // The seed carries no ids of the old app, so every old id is reported as not found.
            "download.idMapping" -> obj("items" to JsonArray((p["oldIds"] as? JsonArray ?: throw ApiError(400, "missing oldIds")).map {
                obj("oldId" to it.jsonPrimitive.content, "status" to "notFound")
            }))
            "download.cacheList" -> obj("cachingSummary" to obj(), "downloadedShows" to JsonArray(me().downloaded.map { (id, eps) ->
                val f = film(id)
                obj("videoId" to id.toLong(), "videoTitle" to f.str("title"), "coverUrl" to "$baseUrl/media/$id/cover", "episodeCount" to eps.size)
            }))
            // The levels (free first) with their colours, rights and the plans that buy them.
            "membership.catalog" -> obj("configVersion" to seed.arr("vipLevels").toString().hashCode().toLong().and(0xffffff), "vipSystemEnabled" to true,
                "levels" to JsonArray(seed.arr("vipLevels").map { it.jsonObject }.mapIndexed { rank, level ->
                    val paid = !level.bool("isFree")
                    val colors = level["colors"] ?: obj()
                    obj("levelId" to level.str("levelId"), "name" to level.str("name"), "badgeText" to level.str("badgeText"), "rank" to rank,
                        "levelCode" to level.int("levelCode"), "isFree" to !paid, "enabled" to true, "colorScheme" to obj("light" to colors, "dark" to colors),
                        "capabilities" to obj("adFree" to paid, "maxQuality" to if (paid) "1080p" else "720p", "downloadEnabled" to paid,
                            "dailyDownloadLimit" to if (paid) 20 else 0, "maxDevices" to seed.int("maxDevices"), "maxConcurrent" to 1, "canWatchVip" to paid),
                        "benefits" to level.arr("benefits"), "plans" to JsonArray(seed.arr("plans").map { it.jsonObject }
                            .filter { it.str("levelId") == level.str("levelId") }.map { plan ->
                                obj("id" to plan.str("id"), "name" to plan.str("name"), "durationHours" to plan.int("days") * 24,
                                    "salePrice" to plan.long("price"), "originalPrice" to plan.long("price"), "status" to 1)
                            }))
                }))
            "welfare.hub" -> {
                val list = seed.arr("activities").map { it.jsonObject }
                obj("activities" to JsonArray(list.map { act ->
                    val taken = accounts.values.count { act.str("id") in it.claimed }
                    val mine = user?.claimed?.contains(act.str("id")) == true
                    JsonObject(act - "promoCode").with("coverUrl", "").with("remainingQuota", act.int("totalQuota") - taken)
                        .with("startAt", 0).with("claimed", mine).with("claimCount", if (mine) 1 else 0)
                }), "totalActivities" to list.size)
            }
            "activity.claim" -> {
                val a = me()
                val act = seed.arr("activities").map { it.jsonObject }.firstOrNull { it.str("id") == p.reqStr("activityId") }
                    ?: throw ApiError(404, "no such activity")
                if (act.str("promoCode").isNotEmpty() && !act.str("promoCode").equals(p.optStr("promoCode")?.trim(), ignoreCase = true)) throw ApiError(400, "口令不正确")
                if (!a.claimed.add(act.str("id"))) throw ApiError(409, "已领取过")
                credit(a, act.long("rewardAmount"), 1, act.str("title"))
                obj("success" to true, "rewardType" to act.int("rewardType"), "rewardAmount" to act.int("rewardAmount"), "message" to "领取成功")
            }
            "invite.info" -> {
                val a = me()
                val inv = seed["invite"]!!.jsonObject
                obj("activityTitle" to inv.str("title"), "activitySubtitle" to inv.str("subtitle"), "myInviteCode" to inviteCode(a),
                    "myReferrer" to a.boundInviteCode.orEmpty(), "totalInvited" to accounts.values.count { it.boundInviteCode == inviteCode(a) },
                    "hasBoundInviteCode" to (a.boundInviteCode != null), "hasInviteActivity" to true, "inviterRewardType" to 1,
                    "inviterRewardAmount" to inv.int("inviterReward"), "inviteeRewardType" to 1, "inviteeRewardAmount" to inv.int("inviteeReward"))
            }
            "invite.bind" -> {
                val a = me()
                val code = p.reqStr("code").trim().uppercase()
                val inviter = inviter(code)
                if (inviter === a) throw ApiError(400, "不能填写自己的邀请码")
                if (a.boundInviteCode != null) throw ApiError(409, "已填写过邀请码")
                bindInvite(a, inviter)
                obj("success" to true, "message" to "绑定成功，+${seed["invite"]!!.jsonObject.int("inviteeReward")} 金币")
            }
            // ---- account
            "app.agreement" -> seed["agreements"] as JsonObject
            "auth.publicKey" -> obj("publicKey" to publicKeyPem)
            "auth.passwordPolicy" -> obj("minLength" to 6, "maxLength" to 32, "requireLetter" to false, "requireNumber" to false, "requireSpecial" to false)
            "auth.emailSuffixes" -> obj("suffixes" to JsonArray(listOf("@gmail.com", "@yahoo.com", "@outlook.com", "@qq.com").map(::JsonPrimitive)))
            "auth.sendCode" -> {
                val email = p.reqStr("email").trim()
                val scene = p.reqStr("scene")
                if (scene == "register" && accounts.containsKey(email)) throw ApiError(409, "该邮箱已注册")
                if (scene == "resetPassword" && !accounts.containsKey(email)) throw ApiError(404, "该邮箱未注册")
                val code = (100000 + ids.incrementAndGet() * 7919 % 900000).toString()
                emailCodes["$scene:$email"] = code
                // No mail goes out from the stand-in: the code is told in the answer.
                obj("success" to true, "message" to "验证码已发送（测试服务验证码 $code）", "retryAfter" to 60)
            }
            "auth.register" -> {
                val account = p.reqStr("account").trim()
                val password = password(p)
                if (account.length < 3 || password.length < 6) throw ApiError(400, "account needs 3 characters, password 6")
                if (accounts.containsKey(account)) throw ApiError(409, "account already registered")
                // An invite code given at sign-up binds the new account to its inviter, as invite.bind does.
                val code = p.optStr("inviteCode")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
                val inviter = code?.let(::inviter)
                p.optStr("captcha")?.let { if (emailCodes.remove("register:$account") != it) throw ApiError(4301, "验证码不对") }
                accounts[account] = Account("u" + ids.incrementAndGet(), account, password, p.optStr("nickname") ?: account)
                if (inviter != null) bindInvite(accounts[account]!!, inviter)
                obj("success" to true, "userId" to accounts[account]!!.userId)
            }
            "auth.login" -> {
                val a = accounts[p.reqStr("account")]?.takeIf { it.password == password(p) }
                    ?: throw ApiError(400, "wrong account or password")
                val deviceId = p.optStr("deviceId") ?: "unknown"
                a.devices[deviceId] = mutableMapOf("deviceName" to (p.optStr("deviceName") ?: deviceId), "lastLogin" to now())
                if (a.devices.size > seed.int("maxDevices")) a.devices.remove(a.devices.keys.first())
                // As user.status: an account without an email binds one first; one the seed lists as unregistered
                // must finish its email registration, and the answer's message says so.
                val needBindEmail = a.email == null && !a.account.contains('@')
                if (needBindEmail && seed.arr("unregisteredAccounts").any { it.jsonPrimitive.content == a.account }) {
                    tokens(a).with("needRegister", true).with("needBindEmail", true).with("message", "该账号尚未完成邮箱注册，请先绑定注册邮箱")
                } else {
                    tokens(a).with("needBindEmail", needBindEmail)
                }
            }
            "auth.changePassword" -> {
                val a = me()
                val old = password(p, "oldPassword")
                val new = password(p, "newPassword")
                if (a.password != old) throw ApiError(400, "原密码不对")
                if (new.length < 6) throw ApiError(400, "password needs 6 characters")
                a.password = new
                accessTokens.values.removeIf { it === a }
                refreshTokens.values.removeIf { it === a }
                obj("success" to true)
            }
            "auth.forgetPassword" -> {
                val email = p.reqStr("email").trim()
                val a = accounts[email] ?: throw ApiError(404, "该邮箱未注册")
                if (emailCodes.remove("resetPassword:$email") != p.reqStr("code")) throw ApiError(4301, "验证码不对")
                a.password = password(p)
                accessTokens.values.removeIf { it === a }
                refreshTokens.values.removeIf { it === a }
                obj("success" to true)
            }
            "auth.bindEmail" -> {
                val a = me()
                val email = p.reqStr("email").trim()
                if (emailCodes.remove("bindEmail:$email") != p.reqStr("code")) throw ApiError(4301, "验证码不对")
                a.email = email
                obj("success" to true)
            }
            "auth.exchangeLegacyToken" -> throw ApiError(401, "legacy token unknown")
            "user.presetAvatars" -> obj("list" to JsonArray((1..8).map { obj("id" to "a$it", "url" to "$baseUrl/media/avatar/a$it", "name" to "头像$it") }),
                "total" to 8, "pages" to 1)
            "user.updateProfile" -> me().let { a ->
                p.optStr("nickname")?.let { n -> if (n.length > 16) throw ApiError(400, "昵称过长"); a.nickname = n }
                p.optStr("avatarId")?.let { id -> if (!Regex("a[1-8]").matches(id)) throw ApiError(404, "头像不存在"); a.avatar = "$baseUrl/media/avatar/$id" }
                p.optStr("avatar")?.let { a.avatar = it }
                p["sex"]?.jsonPrimitive?.intOrNull?.let { a.sex = it }
                p.optStr("birthday")?.let { a.birthday = it }
                handle("user.info", JsonObject(emptyMap()), a)
            }
            "feedback.types" -> obj("types" to JsonArray(FEEDBACK_TYPES.mapIndexed { i, n -> obj("id" to i + 1, "name" to n) }))
            "feedback.submit" -> me().let { a ->
                val type = p.reqInt("type")
                val content = p.reqStr("content").trim()
                if (type !in 1..FEEDBACK_TYPES.size) throw ApiError(400, "unknown feedback type")
                if (content.isEmpty()) throw ApiError(400, "content is empty")
                val id = "f" + ids.incrementAndGet()
                a.feedbacks[id] = obj("id" to id, "type" to type, "typeId" to type, "typeName" to FEEDBACK_TYPES[type - 1],
                    "content" to content, "status" to 0, "createdAt" to now()) to mutableListOf()
                obj("success" to true)
            }
            "feedback.list" -> me().let { a ->
                val list = a.feedbacks.values.reversed().map { (f, replies) ->
                    f.with("replyCount", replies.size).with("hasUnreadReply", false)
                        .with("lastReplyAt", replies.lastOrNull()?.let { r -> JsonPrimitive(r.long("createdAt")) } ?: kotlinx.serialization.json.JsonNull)
                }
                page(list, p.int("pageIndex", 1), p.int("pageSize", 20)) { items, info -> obj("list" to items, "pageinfo" to info) }
            }
            "feedback.replies" -> me().let { a ->
                val (f, replies) = a.feedbacks[p.reqStr("feedbackId")] ?: throw ApiError(404, "no such feedback")
                page(replies, p.int("pageIndex", 1), p.int("pageSize", 20)) { items, info -> obj("list" to items, "pageinfo" to info, "feedback" to f) }
            }
            "feedback.reply" -> me().let { a ->
                val id = p.reqStr("feedbackId")
                val (_, replies) = a.feedbacks[id] ?: throw ApiError(404, "no such feedback")
                val content = p.reqStr("content").trim()
                if (content.isEmpty()) throw ApiError(400, "content is empty")
                replies += obj("id" to "r" + ids.incrementAndGet(), "feedbackId" to id, "senderType" to 1, "senderId" to a.userId,
                    "senderName" to a.nickname, "contentType" to p.int("contentType", 1), "content" to content, "createdAt" to now())
                obj("success" to true)
            }
            // ---- message centre: sessions and messages computed from this account's comments, likes, subscriptions and feedback
            "msg.sessions" -> me().let { a ->
                obj("grid" to JsonArray(MSG_GRID.map { msgSession(a, it) }),
                    "dynamic" to JsonArray(if (a.feedbacks.isEmpty()) emptyList() else listOf(msgSession(a, "feedback"))))
            }
            "msg.messages" -> me().let { a ->
                val id = p.reqStr("sessionId")
                page(msgMessages(a, id), p.int("page", 1), p.int("pageSize", 20)) { items, info ->
                    obj("context" to obj("sessionId" to id, "sessionType" to if (id in MSG_GRID) "broadcast" else "feedback",
                        "sessionName" to MSG_NAMES[id].orEmpty(), "participants" to JsonArray(emptyList())),
                        "messages" to items, "totalCount" to info["total"], "totalPages" to info["pages"])
                }
            }
            "msg.unreadCount" -> me().let { a -> obj("count" to (MSG_GRID + "feedback").sumOf { id -> msgMessages(a, id).count { !it.bool("isRead") } }) }
            "msg.markRead" -> { me().msgReadAt[p.reqStr("sessionId")] = now(); obj("success" to true) }
            "msg.subscriptionFeedRead" -> { me().msgReadAt["subscribe"] = now(); obj("success" to true) }
            "msg.subscriptionFeed" -> me().let { a ->
                val read = a.msgReadAt["subscribe"] ?: 0L
                val items = a.subscriptions.entries.reversed().map { (id, at) ->
                    val f = film(id)
                    obj("videoId" to id, "title" to f.str("title"), "cover" to "$baseUrl/media/$id/cover", "episodeFrom" to 1,
                        "episodeTo" to f.int("totalEpisodes"), "totalEpisode" to f.int("totalEpisodes"), "isFinished" to true,
                        "isRead" to (at <= read), "updatedAt" to at)
                }
                page(items, p.int("page", 1), p.int("pageSize", 20)) { list, info ->
                    val groups = list.map { it.jsonObject }.groupBy { java.time.Instant.ofEpochMilli(it.long("updatedAt")).toString().take(10) }
                    obj("groups" to JsonArray(groups.map { (date, l) -> obj("date" to date, "items" to JsonArray(l)) }),
                        "totalCount" to info["total"], "totalPages" to info["pages"])
                }
            }
            "user.status" -> me().let { obj("needBindEmail" to (it.email == null && !it.account.contains('@')), "hasNewMessages" to false) }
            "user.blockList" -> obj("items" to JsonArray(me().blocked.map { (id, at) -> obj("userId" to id, "blockedAt" to at / 1000) }))
            "user.block" -> { me().blocked[p.reqStr("userId")] = now(); obj("success" to true) }
            "user.unblock" -> { me().blocked.remove(p.reqStr("userId")); obj("success" to true) }
            "auth.refreshToken" -> tokens(refreshTokens.remove(p.reqStr("refreshToken")) ?: throw ApiError(401, "refresh token invalid"))
            "auth.logout" -> { accessTokens.values.removeIf { it === me() }; obj("success" to true) }
            "user.info" -> me().let { obj("userId" to it.userId, "account" to it.account, "nickname" to it.nickname, "coins" to it.coins,
                "email" to (it.email ?: it.account.takeIf { a -> a.contains('@') } ?: ""), "needBindEmail" to (it.email == null && !it.account.contains('@')),
                "avatar" to it.avatar, "sex" to it.sex, "birthday" to it.birthday,
                "vipLevel" to if (it.vipUntil > now()) 1 else 0) }
            "device.list" -> me().let { a ->
                val current = p.optStr("deviceId")
                obj("onlineCount" to a.devices.size, "maxDevices" to seed.int("maxDevices"), "maxConcurrent" to 3,
                    "devices" to JsonArray(a.devices.entries.mapIndexed { i, (id, d) ->
                        obj("id" to id, "deviceId" to id, "deviceName" to d["deviceName"] as String, "isPrimary" to if (i == 0) 1 else 0,
                            "isCurrent" to (id == current), "isOnline" to true, "lastLogin" to d["lastLogin"] as Long)
                    }))
            }
            "device.rename" -> { (me().devices[p.reqStr("deviceId")] ?: throw ApiError(404, "no such device"))["deviceName"] = p.reqStr("deviceName"); obj("success" to true) }
            "device.setPrimary" -> me().let { a ->
                val id = p.reqStr("deviceId")
                val device = a.devices[id] ?: throw ApiError(404, "no such device")
                val email = a.email ?: a.account
                if (emailCodes.remove("deviceManage:$email") != p.reqStr("code")) throw ApiError(4301, "验证码不对")
                val rest = a.devices.filterKeys { it != id }
                a.devices.clear(); a.devices[id] = device; a.devices.putAll(rest)
                obj("success" to true)
            }
            "device.remove" -> { me().devices.remove(p.reqStr("deviceId")) ?: throw ApiError(404, "no such device"); obj("success" to true) }
            // ---- library
            "favorite.add", "favorite.remove" -> {
                val id = film(p.reqStr("targetId", "videoId")).str("id")
                if (op == "favorite.add") me().favorites[id] = now() else me().favorites.remove(id)
                obj("success" to true)
            }
            "favorite.batchDelete" -> {
                (p.reqList("targetIds") + p["ids"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }).forEach { me().favorites.remove(it) }
                obj("success" to true)
            }
            "favorite.status" -> obj("success" to true, "statusMap" to JsonObject(p.reqList("targetIds").associateWith { JsonPrimitive(it in me().favorites) }))
            "favorite.list" -> page(me().favorites.entries.reversed().map { (id, at) ->
                val f = film(id)
                obj("id" to id, "userId" to me().userId, "targetId" to id, "targetType" to 1, "videoName" to f.str("title"),
                    "coverUrl" to "$baseUrl/media/$id/cover", "createdAt" to at, "watchEpisodeNum" to me().history[id]?.int("episodeNum"),
                    "currentEpisodes" to releasedEpisodes(f))
            }, p.int("page", 1), p.int("pageSize", 10)) { items, info -> obj("success" to true, "favorites" to items, "pageinfo" to info) }
            "history.sync" -> {
                val f = film(p.reqStr("videoId"))
                val n = p.reqInt("episodeNum")
                if (n !in 1..f.int("totalEpisodes")) throw ApiError(400, "no such episode")
                me().history.remove(f.str("id"))
                me().history[f.str("id")] = p.with("videoName", f.str("title")).with("videoTitle", f.str("title"))
                    .with("coverUrl", "$baseUrl/media/${f.str("id")}/cover").with("lastPlayTime", p.long("lastPlayTime").takeIf { it > 0 } ?: now())
                obj("success" to true)
            }
            "history.list" -> page(me().history.values.reversed(), p.int("pageIndex", 1), p.int("pageSize", 20)) { items, info ->
                obj("success" to true, "message" to "", "playHistorys" to items, "pageinfo" to info)
            }
            "history.clear" -> { me().history.clear(); obj("success" to true) }
            "history.delete" -> { p.reqList("videoIds").forEach { me().history.remove(it) }; obj("success" to true) }
            "subscription.add", "subscription.remove" -> {
                val id = film(p.reqStr("videoId")).str("id")
                if (op == "subscription.add") me().subscriptions[id] = now() else me().subscriptions.remove(id)
                obj("success" to true)
            }
            "subscription.mine" -> page(me().subscriptions.keys.reversed().map { video(film(it)) }, p.int("page", 1), p.int("pageSize", 20)) { items, info ->
                obj("list" to items, "pageInfo" to info)
            }
            // ---- likes and comments
            "interaction.operate" -> {
                val key = p.reqInt("targetType").toString() + ":" + p.reqStr("targetId")
                val id = p.reqStr("targetId")
                when (p.reqInt("actionType")) {
                    1 -> if (me().likes.add(key)) likeCounts[id] = (likeCounts[id] ?: 0) + 1
                    2 -> if (me().likes.remove(key)) likeCounts[id] = (likeCounts[id] ?: 1) - 1
                    else -> throw ApiError(400, "unknown actionType")
                }
                obj("success" to true, "liked" to (key in me().likes), "likeCount" to (likeCounts[id] ?: 0))
            }
            "interaction.likedStatus" -> {
                val type = p.reqInt("targetType")
                obj("statusMap" to JsonObject(p.reqList("targetIds").associateWith { JsonPrimitive(user != null && "$type:$it" in user.likes) }))
            }
            "episode.like" -> {
                val f = film(p.reqStr("videoId"))
                val n = p.reqInt("episodeNum")
                if (n !in 1..f.int("totalEpisodes")) throw ApiError(400, "no such episode")
                val key = "ep:${f.str("id")}#$n"
                val liked = if (me().likes.remove(key)) false else me().likes.add(key)
                likeCounts[key] = (likeCounts[key] ?: 0) + if (liked) 1 else -1
                obj("isLiked" to liked, "likeCount" to likeCounts[key])
            }
            "episode.likedStatus" -> obj("isLiked" to (user != null && "ep:${p.reqStr("videoId")}#${p.reqInt("episodeNum")}" in user.likes))
            "episode.likeStatuses" -> {
                val f = film(p.reqStr("videoId"))
                obj("items" to JsonArray((1..f.int("totalEpisodes")).map { n ->
                    val key = "ep:${f.str("id")}#$n"
                    obj("episodeNum" to n, "isLiked" to (user != null && key in user.likes), "likeCount" to (likeCounts[key] ?: 0))
                }))
            }
            "comment.create" -> {
                val content = p.reqStr("content").trim()
                if (content.isEmpty() || content.length > 500) throw ApiError(400, "comment must have 1 to 500 characters")
                val a = me()
                val c = obj("id" to "c" + ids.incrementAndGet(), "userId" to a.userId, "userNickname" to a.nickname, "createdAt" to now(),
                    "content" to content, "videoId" to film(p.reqStr("videoId")).str("id"), "episodeNum" to p.int("episodeNum", 0),
                    "rootId" to (p.optStr("rootId") ?: p.optStr("parentId") ?: ""))
                comments += c
                obj("success" to true, "message" to "", "comment" to comment(c, user))
            }
            "comment.list" -> {
                val id = film(p.reqStr("videoId")).str("id")
                val list = comments.filter { it.str("videoId") == id && it.str("rootId").isEmpty() &&
                    (p["episodeNum"] == null || it.int("episodeNum") == p.int("episodeNum")) }
                    .let { l -> if (p.str("sortBy") == "new") l.reversed() else l.sortedByDescending { likeCounts[it.str("id")] ?: 0 } }
                page(list.map { comment(it, user) }, p.int("pageIndex", 1), p.int("pageSize", 10)) { items, info ->
                    obj("success" to true, "message" to "", "comments" to items, "pageinfo" to info)
                }
            }
            "comment.replies" -> page(comments.filter { it.str("rootId") == p.reqStr("rootId") }.map { comment(it, user) },
                p.int("pageIndex", 1), p.int("pageSize", 20)) { items, info -> obj("success" to true, "message" to "", "replies" to items, "pageinfo" to info) }
            "comment.delete" -> {
                val c = comments.firstOrNull { it.str("id") == p.reqStr("commentId") } ?: throw ApiError(404, "no such comment")
                if (c.str("userId") != me().userId) throw ApiError(403, "not your comment")
                comments.remove(c)
                obj("success" to true)
            }
            "comment.report" -> {
                val a = me()
                val c = comments.firstOrNull { it.str("id") == p.reqStr("commentId") } ?: throw ApiError(404, "no such comment")
                if (p.reqStr("reasonType").isBlank()) throw ApiError(400, "reasonType is empty")
                reportAnswer(a, p, "comment", c.str("id"), c.str("userId"))
            }
            "comment.mine" -> page(comments.filter { it.str("userId") == me().userId }.reversed().map { c ->
                val f = film(c.str("videoId"))
                comment(c, user).with("videoTitle", f.str("title")).with("videoCover", "$baseUrl/media/${f.str("id")}/cover").with("isSelf", true)
            }, p.int("pageIndex", 1), p.int("pageSize", 50)) { items, info -> obj("success" to true, "message" to "", "comments" to items, "pageinfo" to info) }
            "comment.config" -> obj("enabled" to true, "displayMode" to "video")
            "danmaku.send" -> {
                val content = p.reqStr("content").trim()
                if (content.isEmpty() || content.length > 100) throw ApiError(400, "danmaku must have 1 to 100 characters")
                val d = obj("id" to "d" + ids.incrementAndGet(), "videoId" to film(p.reqStr("videoId")).str("id"), "episodeNum" to p.int("episodeNum", 0),
                    "text" to content, "time" to p.long("time"), "type" to p.int("type", 1), "color" to (p.optStr("color") ?: "#FFFFFF"), "author" to me().userId)
                danmakus += d
                obj("id" to d.str("id"))
            }
            "danmaku.list" -> {
                val id = film(p.reqStr("videoId")).str("id")
                val start = (p["startMs"] as? JsonPrimitive)?.longOrNull
                val end = (p["endMs"] as? JsonPrimitive)?.longOrNull
                // Sent with type 1 scroll, 2 top, 3 bottom; listed with 1 top, 2 bottom, else scroll.
                JsonArray(danmakus.filter { d ->
                    d.str("videoId") == id && d.int("episodeNum") == p.int("episodeNum") &&
                        (start == null || d.long("time") >= start) && (end == null || d.long("time") < end)
                }.map { d ->
                    obj("id" to d.str("id"), "text" to d.str("text"), "time" to d.long("time"), "color" to d.str("color"),
                        "type" to (d.int("type") - 1).coerceAtLeast(0), "author" to d.str("author"), "isSelf" to (user != null && d.str("author") == user.userId),
                        "likes" to (likeCounts["danmaku:" + d.str("id")] ?: 0), "liked" to (user?.likes?.contains("danmaku:" + d.str("id")) == true))
                })
            }
            // Kept in danmakuReports, answered as a comment's report.
            "danmaku.report" -> {
                val d = danmakus.firstOrNull { it.str("id") == p.reqStr("danmakuId") } ?: throw ApiError(404, "no such danmaku")
                if (p.reqStr("reasonType").isBlank()) throw ApiError(400, "reasonType is empty")
                danmakuReports += obj("danmakuId" to d.str("id"), "userId" to me().userId, "reasonType" to p.str("reasonType"), "reasonDetail" to p.str("reasonDetail"))
                reportAnswer(me(), p, "danmaku", d.str("id"), d.str("author"))
            }
            "danmaku.like" -> (danmakus.firstOrNull { it.str("id") == p.reqStr("danmakuId") } ?: throw ApiError(404, "no such danmaku")).str("id").let { id ->
                obj("danmakuId" to id, "likes" to like(me(), "danmaku:$id", p.bool("like")), "liked" to ("danmaku:$id" in me().likes))
            }
            // The danmaku config of a video: the skins the shop sells, their styles as the seed gives them.
            "danmaku.config" -> obj("skins" to JsonArray(seed.arr("danmakuSkins").map { it.jsonObject }.map { it.with("previewUrl", baseUrl + it.str("previewUrl")) }),
                "filters" to JsonArray(emptyList()))
            "danmaku.coinCheck" -> obj("coinCheckEnabled" to false, "coinThreshold" to 0, "userCoin" to me().coins, "canSend" to true, "exempt" to false)
            "review.submit" -> {
                val a = me()
                val rating = p.reqInt("rating")
                if (rating !in 1..10) throw ApiError(400, "rating must be 1 to 10")
                val id = film(p.reqStr("videoId")).str("id")
                reviews.removeIf { it.str("videoId") == id && it.str("userId") == a.userId }
                val review = obj("id" to "v" + ids.incrementAndGet(), "videoId" to id, "userId" to a.userId, "userNickname" to a.nickname,
                    "rating" to rating, "content" to p.str("content"), "createdAt" to now(), "isSelf" to true)
                reviews += review
                val mine = reviews.filter { it.str("videoId") == id }
                obj("review" to review, "summary" to obj("score" to mine.sumOf { it.int("rating") }.toDouble() / mine.size,
                    "ratingCount" to mine.size, "reviewCount" to mine.count { it.str("content").isNotEmpty() }))
            }
            "review.overview", "review.list" -> {
                val id = film(p.reqStr("videoId")).str("id")
                val all = reviews.filter { it.str("videoId") == id }
                fun out(r: JsonObject) = r.with("isSelf", r.str("userId") == user?.userId)
                    .with("likeCount", likeCounts["review:" + r.str("id")] ?: 0).with("isLiked", user?.likes?.contains("review:" + r.str("id")) == true)
                val mine = all.firstOrNull { it.str("userId") == user?.userId }?.let(::out)
                if (op == "review.overview") obj("myReview" to mine, "summary" to obj("score" to all.takeIf { it.isNotEmpty() }?.let { l -> l.sumOf { it.int("rating") }.toDouble() / l.size },
                    "ratingCount" to all.size, "reviewCount" to all.count { it.str("content").isNotEmpty() }))
                else page(all.filter { it.str("userId") != user?.userId && it.str("content").isNotEmpty() }
                    .let { l -> if (p.str("sortBy") == "new") l.reversed() else l.sortedByDescending { likeCounts["review:" + it.str("id")] ?: 0 } }.map(::out),
                    p.int("pageIndex", 1), p.int("pageSize", 20)) { items, info -> obj("reviews" to items, "myReview" to mine, "pageinfo" to info) }
            }
            "review.delete" -> {
                val r = reviews.firstOrNull { it.str("id") == p.reqStr("reviewId") } ?: throw ApiError(404, "no such review")
                if (r.str("userId") != me().userId) throw ApiError(403, "not your review")
                reviews.remove(r)
                obj("success" to true)
            }
            "review.like" -> {
                val id = (reviews.firstOrNull { it.str("id") == p.reqStr("reviewId") } ?: throw ApiError(404, "no such review")).str("id")
                obj("reviewId" to id, "likeCount" to like(me(), "review:$id", p.bool("like")), "isLiked" to ("review:$id" in me().likes))
            }
            "review.report" -> {
                val a = me()
                val r = reviews.firstOrNull { it.str("id") == p.reqStr("reviewId") } ?: throw ApiError(404, "no such review")
                reportAnswer(a, p, "review", r.str("id"), r.str("userId"))
            }
            // ---- coins, cards, purchases, ads
            "coin.balance" -> obj("balance" to me().coins)
            "coin.records" -> {
                val type = p.int("type", 0)
                val list = me().ledger.filter { type == 0 || it.int("type") == type }.reversed()
                page(list, p.reqInt("page"), p.reqInt("pageSize")) { items, info -> obj("total" to info["total"]!!, "records" to items) }
            }
            "card.info", "card.redeem" -> {
                val key = p.reqStr("cardKey").trim()
                val card = seed.arr("cards").map { it.jsonObject }.firstOrNull { it.str("cardKey").equals(key, ignoreCase = true) }
                    ?: throw ApiError(404, "手慢啦，卡密不存在或不属于该站点")
                // Status 1 can be redeemed, 2 was used; redeemType 1 is VIP time (faceValue in unit 0 days, 1 hours, 2 minutes), 2 coins.
                if (op == "card.info") card.with("status", if (key.uppercase() in usedCards) 2 else 1).with("expiredAt", 0)
                else {
                    val a = me()
                    if (!usedCards.add(key.uppercase())) throw ApiError(409, "card code already used")
                    if (card.long("coinAmount") > 0) credit(a, card.long("coinAmount"), 1, "卡密兑换")
                    val unitMs = when (card.int("unit")) { 1 -> 3_600_000L; 2 -> 60_000L; else -> 86_400_000L }
                    if (card.int("redeemType") == 1) a.vipUntil = maxOf(a.vipUntil, now()) + card.int("faceValue") * unitMs
                    obj("coinAmount" to card.long("coinAmount"), "duration" to if (card.int("redeemType") == 1) card.int("faceValue") else 0,
                        "redeemType" to card.int("redeemType"), "unit" to card.int("unit"), "vipLevel" to card.str("vipLevel"), "message" to "兑换成功")
                }
            }
            // Coins buy a plan once per idempotency key: a repeat answers the first order as a duplicate.
            "coin.exchange" -> {
                val a = me()
                val key = p.optStr("idempotencyKey")
                key?.let { a.exchanges[it] }?.let { return it.with("duplicate", true).with("message", "兑换已处理") }
                val plan = seed.arr("plans").map { it.jsonObject }.firstOrNull { it.str("id") == p.reqStr("planId") } ?: throw ApiError(404, "no such plan")
                if (a.coins < plan.long("coinPrice")) throw ApiError(400, "not enough coins")
                credit(a, -plan.long("coinPrice"), 2, plan.str("name"))
                a.vipUntil = maxOf(a.vipUntil, now()) + plan.int("days") * 86_400_000L
                val order = obj("orderId" to "x" + ids.incrementAndGet(), "message" to "兑换成功", "status" to 1, "coinDeducted" to true,
                    "vipGranted" to true, "duplicate" to false, "planId" to plan.str("id"), "payMethod" to 1)
                key?.let { a.exchanges[it] = order }
                order
            }
            "exchange.status" -> me().exchanges[p.reqStr("idempotencyKey")]?.with("found", true) ?: obj("found" to false)
            "task.complete" -> {
                val a = me()
                val task = seed.arr("tasks").map { it.jsonObject }.firstOrNull { it.str("id") == p.reqStr("taskId") } ?: throw ApiError(404, "no such task")
                val day = now() / 86_400_000L
                if (a.ledger.any { it.str("remark") == task.str("name") && it.long("day") == day }) throw ApiError(409, "task already done today")
                credit(a, task.long("coins"), 1, task.str("name"))
                obj("success" to true, "balance" to a.coins)
            }
            "order.create", "order.status", "pay.create", "pay.status", "vip.purchase" ->
                obj("success" to true, "orderId" to p.optStr("orderId").orEmpty(), "paid" to false, "status" to 0, "payUrl" to "")
            "ad.config", "ad.load" -> obj("ads" to JsonArray(emptyList()), "fill" to false)
            // No ad slots are delivered: the app marks ads unavailable.
            "ad.slots" -> obj("slots" to JsonArray(emptyList()))
            "ad.reportEvent", "ad.renderProof", "behavior.report", "risk.report", "capability.report", "popup.track", "push.token", "device.heartbeat" ->
                obj("success" to true, "serverTime" to now())
            "crash.report" -> obj("reportId" to "crash" + ids.incrementAndGet())
            "playback.diagnostic" -> obj("reportId" to p.reqStr("sessionId") + "-" + ids.incrementAndGet(), "accepted" to true)
            "security.attest" -> {
                // Any tampering evidence sends the user to the official build; a clean report passes.
                val flags = listOf("xposedDetected", "rootDetected", "epicHookDetected", "debuggerDetected", "mitmCaDetected", "honeypotTriggered")
                val tampered = flags.any { p.bool(it) } || (p["tags"] as? JsonArray)?.isNotEmpty() == true
                val site = seed["securityAttest"]!!.jsonObject
                if (tampered) obj("action" to "guide_official", "officialUrl" to site.str("officialUrl"), "ttlSec" to site["ttlSec"]!!)
                else obj("action" to "pass", "officialUrl" to "", "ttlSec" to 0)
            }
            // ---- casting: members cast without limit; others have seed's castDailySeconds a day, metered by heartbeats
            "cast.entitlement", "cast.heartbeat" -> me().let { a ->
                val day = now() / 86_400_000L
                if (a.castDay != day) { a.castDay = day; a.castSeconds = 0; a.castBeats.clear() }
                val vip = a.vipUntil > now()
                val limit = seed.long("castDailySeconds")
                if (op == "cast.entitlement") {
                    val remain = (limit - a.castSeconds).coerceAtLeast(0)
                    obj("canCast" to (vip || remain > 0), "unlimited" to vip, "dailyLimit" to limit, "usedToday" to a.castSeconds,
                        "remainToday" to remain, "isVip" to vip, "vipLevelName" to if (vip) "VIP" else "", "action" to if (vip || remain > 0) "" else "upgrade",
                        "remainSeconds" to remain, "serverTsMs" to now(), "resetAtMs" to (day + 1) * 86_400_000L)
                } else {
                    val session = p.reqStr("sessionId")
                    val last = a.castBeats.put(session, now())
                    val elapsed = if (last == null || !p.reqStr("tvState").equals("PLAYING", ignoreCase = true)) 0 else ((now() - last) / 1000).coerceAtMost(60)
                    val credited = if (vip) elapsed else elapsed.coerceAtMost((limit - a.castSeconds).coerceAtLeast(0))
                    a.castSeconds += credited
                    val accepted = vip || a.castSeconds < limit
                    obj("accepted" to accepted, "reason" to if (accepted) "" else "quota_exhausted", "creditedSeconds" to credited,
                        "sessionRealPlaySeconds" to credited, "todayRealPlaySeconds" to a.castSeconds, "nextHeartbeatSeconds" to 30, "serverTsMs" to now())
                }
            }
            // No capability task bundle is issued: the app has no key to check one this server could sign.
            "capability.tasks" -> obj()
            "bubbleSkin.catalog" -> obj("version" to 1, "styles" to seed.arr("bubbleSkins"))
            "config.client" -> obj("configs" to ((seed["clientConfig"] as? JsonObject) ?: obj()).with("search.defaultKeyword", seed["searchConfig"]!!.jsonObject.str("defaultKeyword")))
            "popup.rules" -> obj("popups" to ((seed["popups"] as? JsonArray) ?: JsonArray(emptyList())), "revoked" to JsonArray(emptyList()))
            "popup.body" -> throw ApiError(404, "no such popup")
            "splash.list" -> obj("success" to true, "message" to "", "splashList" to JsonArray(emptyList()))
            "guide.list" -> obj("success" to true, "message" to "", "guides" to JsonArray(emptyList()))
            "captcha.generate" -> {
                val id = "cap" + ids.incrementAndGet()
                val code = (1000 + (id.hashCode() and 0x7fffffff) % 9000).toString()
                captchas[id] = code
                obj("challengeId" to id, "challengeType" to "text", "question" to code)
            }
            "captcha.verify" -> {
                if (captchas.remove(p.reqStr("challengeId")) != p.reqStr("answer")) throw ApiError(400, "captcha answer wrong")
                obj("success" to true, "passed" to true)
            }
            // ---- PC scan codes (the phone's side; any code the phone sends stands for one its PC shows)
            "pcUnlock.query" -> me().let { a ->
                val scene = p.reqStr("scene")
                if (scene !in listOf("login", "unlock", "adreward", "coin_exchange")) throw ApiError(501, "scene not served")
                val code = pcCodes.getOrPut(p.reqStr("scanCode")) { mutableMapOf("createdAt" to now()) }
                if (code["settled"] == true) throw ApiError(410, "code expired")
                if (code["scannedBy"] != null && code["scannedBy"] != a.userId) throw ApiError(409, "scanned by another account")
                code["scannedBy"] = a.userId
                code["scene"] = scene
                obj("scene" to scene, "pcDeviceName" to "PC", "platform" to "Windows", "ipRegion" to "本机",
                    "createdAt" to (code["createdAt"] as Long) / 1000,
                    "amount" to if (scene == "adreward") "1" else null)
            }
            "pcUnlock.claim" -> me().let { a ->
                val code = pcCodes[p.reqStr("scanCode")] ?: throw ApiError(404, "no such code")
                if (code["settled"] == true) throw ApiError(410, "code expired")
                if (code["scannedBy"] != a.userId) throw ApiError(403, "code scanned by another account")
                when (p.reqStr("action")) {
                    "confirm" -> if (code["scene"] == "login") {
                        if (a.devices.size >= seed.int("maxDevices")) throw ApiError(429, "")
                        a.devices["pc" + ids.incrementAndGet()] = mutableMapOf("deviceName" to "PC", "lastLogin" to now())
                    }
                    "reject" -> p.reqStr("reason")
                    "reward" -> { p.reqStr("rewardNonce"); p.reqStr("taskCode") }
                    else -> throw ApiError(400, "unknown action")
                }
                code["settled"] = true
                obj("success" to true, "message" to "")
            }
            // ---- phone confirmations: a PC asks (create), the phone lists and answers them
            "phone.confirm.create" -> me().let { a ->
                val type = p.reqStr("type")
                if (type !in listOf("login", "unlock")) throw ApiError(400, "unknown type")
                val choices = (10..99).shuffled().take(3)
                val id = "pc" + ids.incrementAndGet()
                phoneConfirms.getOrPut(a.userId) { mutableListOf() } += mutableMapOf("requestId" to id, "type" to type,
                    "deviceName" to (p.optStr("deviceName") ?: "PC"), "ipRegion" to (p.optStr("ipRegion") ?: "本机"),
                    "createdAt" to now(), "expiresAt" to now() + 120_000, "choices" to choices, "number" to choices.random())
                obj("requestId" to id, "number" to phoneConfirms[a.userId]!!.last()["number"])
            }
            "phone.confirm.pending" -> me().let { a ->
                obj("list" to JsonArray(phoneConfirms[a.userId].orEmpty().filter { it["answer"] == null && (it["expiresAt"] as Long) > now() }.map {
                    obj("requestId" to it["requestId"], "type" to it["type"], "deviceName" to it["deviceName"], "ipRegion" to it["ipRegion"],
                        "createdAt" to it["createdAt"], "expiresAt" to it["expiresAt"], "choices" to it["choices"])
                }))
            }
            "phone.confirm.answer" -> me().let { a ->
                val request = phoneConfirms[a.userId]?.firstOrNull { it["requestId"] == p.reqStr("requestId") } ?: throw ApiError(404, "no such request")
                if (request["answer"] != null) throw ApiError(410, "request answered")
                val accept = p.bool("accept")
                val right = !accept || when (request["type"]) {
                    "login" -> (p["choice"] as? JsonPrimitive)?.intOrNull == request["number"]
                    else -> p.optStr("rewardNonce") != null
                }
                request["answer"] = if (accept && right) "accepted" else "rejected"
                obj("success" to right, "message" to if (right) "" else "数字不正确")
            }
            else -> throw ApiError(404, "unknown op $op")
        }
    }

    // ---- helpers
    private fun now() = System.currentTimeMillis()

    /** The business day (UTC+8) as an epoch day. */
    private fun bizDay() = (now() + 8 * 3_600_000L) / 86_400_000L

    /** Consecutive signed days ending today, or yesterday while today is not signed yet. */
    private fun streak(a: Account?): Int {
        if (a == null) return 0
        var day = if (bizDay() in a.signDays) bizDay() else bizDay() - 1
        var n = 0
        while (day in a.signDays) { n++; day-- }
        return n
    }

    private fun downloadQuota(a: Account): JsonObject {
        if (a.downloadDay != bizDay()) { a.downloadDay = bizDay(); a.downloadsToday.clear() }
        val limit = if (vipActive(a) || "download" in a.benefits) 20 else 0
        return obj("dailyLimit" to limit, "usedToday" to a.downloadsToday.size, "remainToday" to (limit - a.downloadsToday.size).coerceAtLeast(0),
            "isVip" to vipActive(a), "vipUnlimited" to false)
    }

    private fun vipActive(a: Account?) = (a?.vipUntil ?: 0) > now()

    /** How many episodes [a] may cache at once: 3 for members, 1 for others (the app's choice only lowers it). */
    private fun downloadConcurrencyCap(a: Account) = if (vipActive(a)) 3 else 1

    private fun vipExpire(a: Account?): String? = if (vipActive(a)) java.time.Instant.ofEpochMilli(a!!.vipUntil).toString() else null

    /** The shop's skins: each seed skin is a SKU at its coin price. */
    private fun benefitSkus(): List<JsonObject> = seed.arr("skins").map { it.jsonObject }.mapIndexed { i, skin ->
        obj("skuId" to "skin-" + skin.str("skinsId"), "benefitKey" to "theme.skin." + skin.str("skinsId"), "category" to "app_skin",
            "displayName" to skin.str("skinsName"), "sortOrder" to i, "coinPrice" to skin.long("coinPrice"), "validityType" to "forever")
    } + seed.arr("benefitSkus").map { it.jsonObject }.mapIndexed { i, sku -> sku.with("sortOrder", i).with("validityType", "forever") }

    private fun inviteCode(a: Account) = "I" + a.userId.uppercase().filter { it.isLetterOrDigit() }.takeLast(7)

    private fun inviter(code: String): Account = accounts.values.firstOrNull { inviteCode(it) == code } ?: throw ApiError(404, "邀请码不存在")

    /** [a] takes [inviter]'s invite code: both get their coins. */
    private fun bindInvite(a: Account, inviter: Account) {
        a.boundInviteCode = inviteCode(inviter)
        val inv = seed["invite"]!!.jsonObject
        credit(a, inv.long("inviteeReward"), 1, "填写邀请码")
        credit(inviter, inv.long("inviterReward"), 1, "邀请好友")
    }

    private fun tokens(a: Account): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = a
        refreshTokens[refresh] = a
        return obj("userId" to a.userId, "nickname" to a.nickname, "accessToken" to access, "refreshToken" to refresh,
            "expireTime" to now() + 3_600_000L, "refreshExpireTime" to now() + 30 * 86_400_000L)
    }

    private fun credit(a: Account, amount: Long, type: Int, remark: String) {
        a.coins += amount
        a.ledger += obj("id" to ids.incrementAndGet().toString(), "type" to type, "typeName" to remark, "amount" to amount, "balance" to a.coins,
            "remark" to remark, "createdAt" to java.time.Instant.ofEpochMilli(now()).toString(), "day" to now() / 86_400_000L)
    }

    private fun film(id: String): JsonObject = films.firstOrNull { it.str("id") == id } ?: throw ApiError(404, "no such video $id")

    private fun video(f: JsonObject): JsonObject = JsonObject(f - "dims")
        .with("categoryName", categories.firstOrNull { it.str("id") == f.str("categoryId") }?.str("name").orEmpty())
        .with("coverUrl", "$baseUrl/media/${f.str("id")}/cover").with("currentEpisodes", f.int("totalEpisodes"))
        .with("isFinished", 1).with("isVip", if (f.int("vipLevel") > 0) 1 else 0)
        .with("likeCount", likeCounts[f.str("id")] ?: 0).with("playerCode", seed.arr("players")[0].jsonObject.str("playerCode"))

    /**
     * The episodes of [f] out so far by the calendar's rule (one a day from its year's first day onwards); a film whose seed
     * entry has `lastEpisodeAfterSeconds` holds its last episode back until that many seconds after this server started.
     */
    private fun releasedEpisodes(f: JsonObject): Int {
        val today = java.time.LocalDate.now()
        val total = f.int("totalEpisodes")
        val aired = if (today.year < f.int("year")) 0 else if (today.year > f.int("year")) total else minOf(total, today.dayOfYear)
        val held = aired == total && f["lastEpisodeAfterSeconds"] != null && now() < startedAt + f.long("lastEpisodeAfterSeconds") * 1000
        return if (held) aired - 1 else aired
    }

    private fun detail(f: JsonObject): JsonObject = video(f).with("player", seed.arr("players"))
        .with("collectCount", accounts.values.count { f.str("id") in it.favorites })
        .with("episodes", JsonArray((1..f.int("totalEpisodes")).map { episode(f, it) }))

    private fun episode(f: JsonObject, n: Int) = obj("episodeNum" to n, "title" to "第${n}集", "playerCode" to "local",
        "url" to if (f.int("vipLevel") > 0) "" else mediaUrl(f, n), "isVip" to if (f.int("vipLevel") > 0) 1 else 0)

    /** Marks [key] liked by [a] or not, as [like] asks, and answers how many like it. */
    private fun like(a: Account, key: String, like: Boolean): Long {
        val changed = if (like) a.likes.add(key) else a.likes.remove(key)
        if (changed) likeCounts[key] = (likeCounts[key] ?: 0) + if (like) 1 else -1
        return likeCounts[key] ?: 0
    }

    /** The answer to [a]'s report of a [targetType] by [authorId]: its author blocked when [p] asks and another account. */
    private fun reportAnswer(a: Account, p: JsonObject, targetType: String, targetId: String, authorId: String): JsonObject {
        val block = p.bool("blockAuthor") && authorId != a.userId
        return obj("success" to true, "reportStatus" to "success", "blockStatus" to if (block) "success" else "none",
            "blockedUserId" to if (block) authorId else "", "targetType" to targetType, "targetId" to targetId, "targetAuthorId" to authorId)
    }

    private fun mediaUrl(f: JsonObject, n: Int) = "$baseUrl/media/${f.str("id")}/$n.wav"
    private fun downloadUrl(f: JsonObject, n: Int) = "$baseUrl/media/${f.str("id")}/$n.m3u8"

    private fun exchangeToken(f: JsonObject, n: Int) = "${f.str("id")}:$n"

    /** A session of the message centre: its name, unread count and newest message. */
    private fun msgSession(a: Account, id: String): JsonObject {
        val messages = msgMessages(a, id)
        val last = messages.firstOrNull()
        return obj("sessionId" to id, "category" to if (id in MSG_GRID) "broadcast" else "feedback", "sessionName" to MSG_NAMES[id].orEmpty(),
            "avatar" to "", "unreadCount" to messages.count { !it.bool("isRead") },
            "lastMessageContent" to last?.let { msgPreview(it) }.orEmpty(), "lastMessageTime" to (last?.long("createdAt") ?: 0L),
            "lastMessageSource" to "SYSTEM")
    }

    private fun msgPreview(m: JsonObject): String {
        val payload = m["payload"]?.jsonObject ?: return ""
        return when (m.str("type")) {
            "reply" -> payload["replyComment"]?.jsonObject?.str("text").orEmpty()
            "like" -> "赞了你的评论"
            "system" -> payload.str("title")
            "subscription" -> payload["video"]?.jsonObject?.str("title").orEmpty() + " 有更新"
            "feedback_thread" -> payload.str("myExcerpt")
            else -> ""
        }
    }

    /** The messages of session [id], newest first; read when not newer than the session's last markRead. */
    private fun msgMessages(a: Account, id: String): List<JsonObject> {
        val read = a.msgReadAt[id] ?: 0L
        fun msg(mid: String, type: String, at: Long, payload: JsonObject) =
            obj("id" to mid, "type" to type, "isRead" to (at <= read), "createdAt" to at, "payload" to payload)
        val mine = comments.filter { it.str("userId") == a.userId }
        fun ref(c: JsonObject) = obj("id" to c.str("id"), "text" to c.str("content"))
        fun videoRef(c: JsonObject) = film(c.str("videoId")).let { f ->
            obj("id" to f.str("id"), "title" to f.str("title"), "cover" to "$baseUrl/media/${f.str("id")}/cover", "isAvailable" to true)
        }
        val list = when (id) {
            "reply" -> comments.filter { r -> r.str("userId") != a.userId && mine.any { it.str("id") == r.str("rootId") } }.map { r ->
                val root = mine.first { it.str("id") == r.str("rootId") }
                msg("reply-" + r.str("id"), "reply", r.long("createdAt"), obj(
                    "actors" to listOf(obj("id" to r.str("userId"), "name" to r.str("userNickname"))), "totalActors" to 1,
                    "replyComment" to ref(r), "myComment" to ref(root), "video" to videoRef(root)))
            }
            "like" -> mine.mapNotNull { c ->
                val likers = accounts.values.filter { it !== a && "3:${c.str("id")}" in it.likes }
                if (likers.isEmpty()) null else msg("like-" + c.str("id"), "like", c.long("createdAt"), obj(
                    "actors" to likers.map { obj("id" to it.userId, "name" to it.nickname, "avatar" to it.avatar) },
                    "totalActors" to likers.size, "myComment" to ref(c), "video" to videoRef(c)))
            }
            "subscribe" -> a.subscriptions.map { (vid, at) ->
                val f = film(vid)
                msg("sub-$vid", "subscription", at, obj(
                    "video" to obj("id" to vid, "title" to f.str("title"), "cover" to "$baseUrl/media/$vid/cover"),
                    "update" to obj("type" to "update", "episodeNumber" to f.int("totalEpisodes"), "totalEpisodes" to f.int("totalEpisodes"))))
            }
            "system" -> seed.arr("notices").map { it.jsonObject }.map { n ->
                msg("sys-" + n.str("id"), "system", startedAt, obj("title" to n.str("title"),
                    "body" to obj("segments" to listOf(obj("text" to n.str("content"))))))
            }
            "feedback" -> a.feedbacks.values.map { (f, replies) ->
                msg("fb-" + f.str("id"), "feedback_thread", replies.lastOrNull()?.long("createdAt") ?: f.long("createdAt"), obj(
                    "type" to f.str("typeId"), "typeLabel" to f.str("typeName"), "myExcerpt" to f.str("content").take(40),
                    "submittedAt" to f.long("createdAt"), "replyStatus" to obj("replied" to replies.any { it.int("senderType") != 1 }),
                    "status" to f.str("status")))
            }
            else -> throw ApiError(404, "no such session $id")
        }
        return list.sortedByDescending { it.long("createdAt") }
    }

    private fun comment(c: JsonObject, user: Account?): JsonObject = JsonObject(c - "videoId" - "rootId" - "episodeNum")
        .with("likeCount", likeCounts[c.str("id")] ?: 0)
        .with("replyCount", comments.count { it.str("rootId") == c.str("id") })
        .with("voteStatus", if (user != null && "3:${c.str("id")}" in user.likes) 1 else 0)

    private fun sorted(list: List<JsonObject>, sort: String): List<JsonObject> = when (sort.lowercase()) {
        "newest", "new" -> list.sortedByDescending { it.int("year") }
        "hottest", "hot" -> list.sortedByDescending { it.long("playCount") }
        "top_rated", "toprated", "score" -> list.sortedByDescending { it["score"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
        else -> list
    }

    private fun videoPage(list: List<JsonObject>, p: JsonObject, map: (JsonObject) -> JsonObject = { it }): JsonObject =
        page(list.map { map(video(it)) }, p.reqInt("pageIndex"), p.reqInt("pageSize")) { items, info -> obj("videos" to items, "pageinfo" to info) }

    /** Page [index] (from 1) of [size] items of [all]. */
    private fun page(all: List<JsonElement>, index: Int, size: Int, wrap: (JsonArray, JsonObject) -> JsonObject): JsonObject {
        if (index < 1 || size !in 1..200) throw ApiError(400, "page must be 1 or more and pageSize 1 to 200")
        val items = all.drop((index - 1) * size).take(size)
        return wrap(JsonArray(items), obj("total" to all.size, "pages" to (all.size + size - 1) / size, "pageSize" to size))
    }

    /** The seed's skins, their images (`/skin/SHAPE/RRGGBB.png`) as URLs on this server. */
    private fun skins(): JsonArray {
        fun served(e: JsonElement): JsonElement = when {
            e is JsonObject -> JsonObject(e.mapValues { served(it.value) })
            e is JsonArray -> JsonArray(e.map(::served))
            e is JsonPrimitive && e.isString && e.content.startsWith("/skin/") -> JsonPrimitive(baseUrl + e.content)
            else -> e
        }
        return served(seed.arr("skins")) as JsonArray
    }

    /** A skin image: one colour [rgb], a 36x64 fill (backgrounds) or a 48x48 round dot on transparent (icons). */
    private fun skinPng(rgb: Int, dot: Boolean): ByteArray {
        val (w, h) = if (dot) 48 to 48 else 36 to 64
        val image = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until h) for (x in 0 until w) {
            val inside = !dot || (x - 23.5) * (x - 23.5) + (y - 23.5) * (y - 23.5) <= 20.0 * 20.0
            if (inside) image.setRGB(x, y, 0xff shl 24 or rgb)
        }
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A quiet tone of [seconds] as 1 kHz 8-bit mono WAV: the media every play source points at, as long as the seed's episode. */
    private fun toneWav(episode: Int, seconds: Int): ByteArray {
        val n = 1000 * seconds
        val out = java.io.ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(1000, 4); le(1000, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(n, 4)
        repeat(n) { out.write(128 + (8 * Math.sin(2 * Math.PI * (110 * episode) * it / 1000.0)).toInt()) }
        return out.toByteArray()
    }
}

private const val HOME_TAB = "99"

private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })
private fun arr(vararg items: JsonElement) = JsonArray(items.toList())
private fun json(v: Any?): JsonElement = when (v) {
    null -> kotlinx.serialization.json.JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}
private fun JsonObject.with(key: String, value: Any?): JsonObject = JsonObject(this + (key to json(value)))
/** A stream op's answer to a request marked prefetch echoes the mark. */
private fun JsonObject.withPrefetchEcho(request: JsonObject): JsonObject = if (request.bool("prefetch")) with("prefetch", true) else this
private fun JsonObject.arr(key: String): JsonArray = this[key]?.jsonArray ?: JsonArray(emptyList())
private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun JsonObject.optStr(key: String): String? = str(key).takeIf { it.isNotEmpty() }
private fun JsonObject.int(key: String, default: Int = 0): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default
private fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.contentOrNull == "true"
private fun JsonObject.reqStr(vararg keys: String): String =
    keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.takeIf { p -> p.isString || p.intOrNull != null }?.content }
        ?: throw ApiError(400, "missing ${keys.first()}")
private fun JsonObject.reqInt(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: throw ApiError(400, "missing or bad $key")
private fun JsonObject.reqList(key: String): List<String> =
    (this[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: throw ApiError(400, "missing $key")

/** The message centre's fixed sessions and the names it shows for them. */
private val MSG_GRID = listOf("reply", "like", "subscribe", "system")
private val MSG_NAMES = mapOf("reply" to "回复我的", "like" to "收到的赞", "subscribe" to "订阅更新", "system" to "系统通知", "feedback" to "帮助反馈")

/** Feedback types the stand-in offers (ids 1..n in this order). */
private val FEEDBACK_TYPES = listOf("播放问题", "内容建议", "账号问题", "其他")
