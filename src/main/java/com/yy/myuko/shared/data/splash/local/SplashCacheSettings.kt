/*
 * Keeps one cached splash entry and one ad-free memo as JSON strings under separate keys of a
 * single settings store, created once per instance. Each key is read, written and removed on its
 * own, so clearing or corrupting one never touches the other. A read before any write, or after a
 * clear, returns null just as a malformed value does.
 */
package com.yy.myuko.shared.data.splash.local

import com.russhwolf.settings.Settings
import kotlinx.serialization.json.Json

/**
 * 开屏缓存的读写。[SplashCacheEntry] 与 [SplashAdFreeMemoEntry] 各用一个 KEY 挂在独立的 `splashCache` 命名空间。
 *
 * 解析使用 ignoreUnknownKeys 的 [Json]。读到坏 JSON / 类型对不上一律 runCatching 吞了当 null。
 */
class SplashCacheSettings(factory: Settings.Factory) {
    private val settings: Settings = factory.create(NAMESPACE)

    fun read(): SplashCacheEntry? {
        val raw = settings.getStringOrNull(KEY) ?: return null
        return runCatching { json.decodeFromString(SplashCacheEntry.serializer(), raw) }.getOrNull()
    }

    fun write(entry: SplashCacheEntry) {
        // Overwrites any earlier value, so only the latest splash entry is kept.
        settings.putString(KEY, json.encodeToString(SplashCacheEntry.serializer(), entry))
    }

    fun clear() {
        settings.remove(KEY)
    }

    /** 读免广备忘缓存。坏 JSON / 类型对不上当 null（等同没缓存）。 */
    fun readAdFreeMemo(): SplashAdFreeMemoEntry? {
        val raw = settings.getStringOrNull(MEMO_KEY) ?: return null
        return runCatching { json.decodeFromString(SplashAdFreeMemoEntry.serializer(), raw) }.getOrNull()
    }

    fun writeAdFreeMemo(entry: SplashAdFreeMemoEntry) {
        settings.putString(MEMO_KEY, json.encodeToString(SplashAdFreeMemoEntry.serializer(), entry))
    }

    fun clearAdFreeMemo() {
        settings.remove(MEMO_KEY)
    }

    private companion object {
        const val NAMESPACE = "splashCache"
        const val KEY = "returningSplash"
        const val MEMO_KEY = "splashAdFreeMemo"

        /**
         * Both keys share this instance, so stored JSON carrying fields the entry classes lack
         * still decodes instead of falling to null.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
