/*
 * Keeps a table of per-scope URL and position entries, pushes it to the player engine and persists
 * it in shared preferences. Engine methods are looked up by reflection, and any hook that cannot
 * be found is skipped without error. attach restores the table and enables saving; playing and
 * noteNext push the current entries to the engine, while noteLeave only saves when the table
 * reports a change. applyCacheSource first registers the volatile parameter names, then builds a
 * cache-source key from the scope or, failing that, from the URL host.
 */
package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.garlenex.player.PlayOption
import java.net.URI

object MaoCacheKeep {

    private val log = logger("MaoCacheKeep")

    private val table = MaoCacheKeepTable(kernelUrl = MaoKernelCacheAlias::keepUrlFor)

    /**
     * Stays null until attach runs, so persist does nothing before then.
     */
    @Volatile
    private var store: MaoCacheKeepStore? = null

    /**
     * Passed to table.items on every push.
     */
    @Volatile
    private var playing: MediaCacheScope? = null

    // Engine hooks are resolved reflectively and stay null when unavailable.
    private val cacheSourceCall: ((PlayOption.Builder, String) -> Unit)? by lazy {
        runCatching {
            // The semicolon ends this statement, so the lambda below becomes the block's result
            // rather than a trailing-lambda argument to getMethod.
            val m = PlayOption.Builder::class.java.getMethod("cacheSource", String::class.java);
            { builder: PlayOption.Builder, src: String -> m.invoke(builder, src); Unit }
        }.getOrNull()
    }

    private val setCacheKeepCall: ((List<MaoCacheKeepItem>) -> Boolean)? by lazy {
        runCatching {
            val cl = MaoCacheKeep::class.java.classLoader
            val eng = Class.forName("com.garlenex.player.engine.mao.MaoEngine", false, cl)
            // Tries the companion-nested class first, then the directly nested one; if neither
            // loads, the whole hook is null.
            val itemCls = listOf("\$Companion\$CacheKeepItem", "\$CacheKeepItem")
                .firstNotNullOfOrNull { sfx ->
                    runCatching { Class.forName(eng.name + sfx, false, cl) }.getOrNull()
                } ?: return@runCatching null
            val ctor = itemCls.getConstructor(String::class.java, String::class.java, Long::class.javaPrimitiveType)
            val m = eng.getMethod("setCacheKeep", List::class.java);
            { items: List<MaoCacheKeepItem> ->
                val arr = items.map { ctor.newInstance(it.url, it.cacheSource, it.posMs) }
                // A null receiver means setCacheKeep is called as a static method. Success is
                // counted only when it returns exactly true.
                m.invoke(null, arr) == true
            }
        }.getOrNull()
    }

    private val setCacheVolatileParamsCall: ((List<String>) -> Boolean)? by lazy {
        runCatching {
            val m = Class.forName("com.garlenex.player.engine.mao.MaoEngine", false, MaoCacheKeep::class.java.classLoader)
                .getMethod("setCacheVolatileParams", List::class.java);
            { names: List<String> -> m.invoke(null, names) == true }
        }.getOrNull()
    }

    private val CACHE_VOLATILE_PARAMS = listOf(
        "sign", "t", "ts", "time", "expires", "expire", "auth_key", "token",
        "wsSecret", "wsTime", "txSecret", "txTime", "nonce", "rand", "_t",
    )

    @Volatile
    private var volatileParamsApplied = false

    internal fun applyVolatileParamsOnce() {
        // The flag is set only after the engine returns true, so a failed or false call is retried
        // on the next playback setup.
        if (volatileParamsApplied) return
        val call = setCacheVolatileParamsCall ?: return
        val ok = runCatching { call(CACHE_VOLATILE_PARAMS) }
            .onFailure { log.w { "mao_cache_volatile apply failed: ${it::class.simpleName}" } }
            .getOrDefault(false)
        if (ok) volatileParamsApplied = true
        log.i { "event=mao_cache_volatile names=${CACHE_VOLATILE_PARAMS.size} ok=$ok" }
    }

    fun applyCacheSource(builder: PlayOption.Builder, scope: MediaCacheScope?, hostFallback: String?) {
        applyVolatileParamsOnce()
        val src = cacheSourceFor(scope, hostFallback) ?: return
        val apply = cacheSourceCall ?: return
        runCatching { apply(builder, src) }
            .onFailure { log.w { "mao_cache_source apply failed: ${it::class.simpleName}" } }
    }

    fun attach(context: Context) {
        // Double-checked locking on the volatile field, so only the first context is used.
        if (store != null) return
        synchronized(this) {
            if (store != null) return
            val prefs = context.applicationContext.getSharedPreferences("mao_cache_keep", Context.MODE_PRIVATE)
            val created = object : MaoCacheKeepStore {
                override fun load(): String? = prefs.getString("table", null)

                override fun save(value: String) {
                    prefs.edit().putString("table", value).apply()
                }
            }
            // The table is restored before store is published, so persist cannot save a table that
            // was not yet restored.
            created.load()?.let(table::restore)
            store = created
        }
    }

    /**
     * Percent-encodes every UTF-8 byte outside A-Z, a-z, 0-9, '.', '_' and '-'. For example, "a:b
     * c" becomes "a%3Ab%20c", so a ':' inside an id cannot be confused with the key's separators.
     */
    private fun encodeIdPart(raw: String): String {
        val sb = StringBuilder()
        for (byte in raw.toByteArray(Charsets.UTF_8)) {
            val c = byte.toInt().and(0xFF).toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '_' || c == '-') {
                sb.append(c)
            } else {
                val v = byte.toInt().and(0xFF)
                sb.append('%').append("0123456789ABCDEF"[v shr 4]).append("0123456789ABCDEF"[v and 0xF])
            }
        }
        return sb.toString()
    }

    /**
     * Falls back to scope.line only when it is non-blank and contains no '/'.
     */
    internal fun cacheSourceOf(scope: MediaCacheScope): String? =
        contentCacheSourceOf(scope)
            ?: scope.line.takeIf { it.isNotBlank() && '/' !in it }

    internal fun contentCacheSourceOf(scope: MediaCacheScope): String? {
        val parts = listOf(scope.videoId, scope.episode, scope.quality).map { it.trim() }
        // A blank part after trimming gives no key. For example, "v1", "2", "hd" with trial set
        // gives "ep:v1:2:hd:t".
        if (parts.any(String::isEmpty)) return null
        return "ep:" + parts.joinToString(":") { encodeIdPart(it) } +
            if (scope.trial) ":t" else ""
    }

    internal fun hostCacheSourceOf(sourceUrl: String?): String? {
        if (sourceUrl.isNullOrBlank()) return null
        val uri = runCatching { URI(sourceUrl.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.lowercase()?.trim('[', ']')
        if (host.isNullOrBlank() || host == "localhost" || host == "::1" || host == "127.0.0.1") {
            return null
        }
        // URI reports -1 when no port is given, so no suffix is added in that case.
        val port = uri.port.takeIf { it >= 0 }?.let { ":$it" }.orEmpty()
        return "host:$host$port".takeIf { '/' !in it }
    }

    internal fun cacheSourceFor(scope: MediaCacheScope?, hostFallback: String?): String? =
        scope?.let(::cacheSourceOf) ?: hostCacheSourceOf(hostFallback)

    fun playing(scope: MediaCacheScope?) {
        playing = scope
        push()
    }

    fun noteNext(scope: MediaCacheScope?, url: String, posMs: Long) {
        // Blank URLs and scope-less calls are ignored, with no push.
        if (scope == null || url.isBlank()) return
        table.noteNext(scope, url, posMs)
        push()
    }

    fun noteLeave(scope: MediaCacheScope?, url: String?, posMs: Long) {
        if (scope == null || url.isNullOrBlank()) return
        // Only a change reported by the table triggers a save; the engine is not pushed here.
        if (table.noteLeave(scope, url, posMs)) persist()
    }

    private fun persist() {
        val s = store ?: return
        // Save failures are swallowed without logging.
        runCatching { s.save(table.encode()) }
    }

    private fun push() {
        val call = setCacheKeepCall ?: return
        val items = table.items(playing)
        val ok = runCatching { call(items) }
            .onFailure { log.w { "mao_cache_keep push failed: ${it::class.simpleName}" } }
            .getOrDefault(false)
        log.i { "event=mao_cache_keep items=${items.size} ok=$ok" }
    }
}
