package com.yy.myuko.feature.luaparser.lua4

import com.yy.myuko.feature.luaparser.LuaValue

/** What the Lua 4 support library asks of the app: HTTP, JSON, digests, ciphers, toasts. */
interface Lua4Host {
    fun httpGet(url: String, headers: Map<String, String>): String
    fun httpPost(url: String, body: String, headers: Map<String, String>): String
    fun jsonEncode(value: LuaValue): String
    fun jsonDecode(text: String): Lua4JsonDecodeResult
    fun md5(text: String): String
    fun hmacSha1(key: String, message: String): String
    fun hmacSha256(key: String, message: String): String
    fun aes128CbcDecrypt(key: String, iv: String, data: String, padding: Lua4AesPadding): String
    fun aes128CbcEncrypt(key: String, iv: String, data: String, padding: Lua4AesPadding): String
    fun base64Encode(input: String, mode: Lua4StringMode): String
    fun base64Decode(input: String, mode: Lua4StringMode): String
    fun toast(info: String, duration: Long)
}

/** How a Lua string maps to bytes: as UTF-8, or one byte per character. */
enum class Lua4StringMode { Utf8, Byte }

enum class Lua4AesPadding { PKCS7 }

/** json.decode's answer: the value and the position after it, or an error. */
data class Lua4JsonDecodeResult(
    val value: LuaValue?,
    val position: Int?,
    val error: String?,
)

/** Lets a test change a response body before the script sees it. */
fun interface Lua4HttpFaultInjector {
    fun inject(method: String, url: String, body: String): String
}

/** Remembers GET bodies by url and headers, with the time each was read. */
class Lua4HttpGetStaleCache(private val clock: () -> Long) {
    private val entries = HashMap<String, Pair<Long, String>>()

    @Synchronized
    fun put(key: String, body: String) {
        entries[key] = clock() to body
    }

    /** The body stored under [key] when it is at most [maxAgeMillis] old, else null. */
    @Synchronized
    fun get(key: String, maxAgeMillis: Long = Long.MAX_VALUE): String? =
        entries[key]?.takeIf { clock() - it.first <= maxAgeMillis }?.second
}

/**
 * GET bodies younger than [freshMillis] are served from [staleCache] without a request; when a GET
 * fails, an older body from the cache is served instead of the error.
 */
class Lua4HttpGetPolicy(
    val freshMillis: Long,
    val staleCache: Lua4HttpGetStaleCache,
) {
    fun get(url: String, headers: Map<String, String>, fetch: () -> String): String {
        val key = "$url|${headers.toSortedMap()}"
        staleCache.get(key, freshMillis)?.let { return it }
        return try {
            fetch().also { staleCache.put(key, it) }
        } catch (error: Exception) {
            staleCache.get(key) ?: throw error
        }
    }
}
