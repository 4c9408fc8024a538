/*
 * Persists a chosen engine type and codec mode in SharedPreferences, keyed by host, variant and a
 * resolution bucket. Each key also embeds a fixed SDK version string. Each value is
 * colon-separated text written by formatValue and read by parseValue. getStrategy returns whatever
 * is stored, and freshness is checked separately by isUsable.
 */
package com.garlenex.player.config

import android.content.Context
import android.content.SharedPreferences
import com.garlenex.player.engine.EngineType

/**
 * 轻量级本地持久化缓存（SharedPreferences）。
 *
 * 按主机-变体-分辨率组合缓存内核与解码策略。
 */
class StrategyCache(context: Context) {

    /**
     * Value class whose equals and hashCode cover all four fields, as a data class would.
     */
    class Strategy(
        val engineType: EngineType,
        val codecMode: Int,
        val savedAtMs: Long,
        val note: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Strategy) return false
            return engineType == other.engineType && codecMode == other.codecMode && savedAtMs == other.savedAtMs && note == other.note
        }

        override fun hashCode(): Int {
            var result = engineType.hashCode()
            result = 31 * result + codecMode
            result = 31 * result + savedAtMs.hashCode()
            result = 31 * result + note.hashCode()
            return result
        }

        override fun toString(): String = "Strategy(engineType=$engineType, codecMode=$codecMode, savedAtMs=$savedAtMs, note=$note)"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("GarlenexStrategyCache", Context.MODE_PRIVATE)
    private val sdkVersion = "GarlenexSDK_3.1.0-rc3"

    /**
     * Buckets when either dimension reaches a threshold. For example, 2560x1440 becomes 1080P
     * because width ≥ 1920, and 3840x1600 becomes 4K because width ≥ 3840. A null variant shares a
     * key with the literal variant "unknown".
     */
    private fun generateKey(host: String, variant: String?, width: Int, height: Int): String {
        val res = when {
            width >= 7680 || height >= 4320 -> "8K"
            width >= 3840 || height >= 2160 -> "4K"
            width >= 1920 || height >= 1080 -> "1080P"
            else -> "SD"
        }
        val v = variant ?: "unknown"
        // Example: host "a.com", variant null, 1920x1080 gives
        // "strat_v1_GarlenexSDK_3.1.0-rc3_a.com_unknown_1080P". Entries written under another
        // sdkVersion string are never read.
        return "strat_v1_${sdkVersion}_${host}_${v}_${res}"
    }

    /**
     * 清除某组合的策略。
     */
    fun clearStrategy(host: String, variant: String?, width: Int, height: Int) {
        val key = generateKey(host, variant, width, height)
        // apply() writes asynchronously, and removing a key that is absent does nothing.
        prefs.edit().remove(key).apply()
    }

    /**
     * 查找缓存策略。
     */
    fun getStrategy(host: String, variant: String?, width: Int, height: Int): Strategy? {
        val key = generateKey(host, variant, width, height)
        // A missing key returns null; stored text that cannot be parsed also returns null but
        // stays in prefs.
        val data = prefs.getString(key, null) ?: return null
        return parseValue(data)
    }

    /**
     * 保存策略至本地缓存。
     */
    fun saveStrategy(
        host: String,
        variant: String?,
        width: Int,
        height: Int,
        engine: EngineType,
        codecMode: Int,
        note: String = "",
        savedAtMs: Long = System.currentTimeMillis(),
    ) {
        val key = generateKey(host, variant, width, height)
        val value = formatValue(engine, codecMode, savedAtMs, note)
        // Overwrites any earlier strategy for the same key, so different sizes that fall in one
        // bucket share a single entry.
        prefs.edit().putString(key, value).apply()
    }

    /**
     * 简单的格式化/反解析。
     */
    companion object {
        /**
         * 过期检查，在2小时有效窗口内。
         */
        internal fun isUsable(strategy: Strategy, now: Long): Boolean {
            // Entries without a parsed timestamp get 0 from parseValue and so are never usable.
            if (strategy.savedAtMs <= 0L) return false
            // A future timestamp gives a negative delta and is rejected. Example: saved at 1_000
            // and now 7_201_000 gives a delta of 7_200_000, which is not below the limit, so the
            // result is false.
            val delta = now - strategy.savedAtMs
            // 2 小时有效期
            return delta >= 0L && delta < 7_200_000L
        }

        internal fun formatValue(engine: EngineType, codecMode: Int, savedAtMs: Long, note: String): String {
            // 替换 note 内的冒号，保证拆分安全
            val safeNote = note.replace(":", "_")
            // Enum names contain no colons and the note has none after replacement, so the text
            // always splits into exactly four parts. The replacement is lossy: a note a:b reads
            // back as a_b.
            return "${engine.name}:$codecMode:$savedAtMs:$safeNote"
        }

        internal fun parseValue(data: String): Strategy? {
            return try {
                val parts = data.split(":")
                // valueOf throws for an unknown engine name, and parts[1] throws when absent; both
                // reach the catch and give null. A valid engine name followed by :1 parses with
                // timestamp 0 and an empty note.
                val engine = EngineType.valueOf(parts[0])
                val code = parts[1].toInt()
                // A missing or non-numeric timestamp becomes 0 instead of failing, which isUsable
                // then rejects.
                val ts = parts.getOrNull(2)?.toLongOrNull() ?: 0L
                val note = parts.getOrNull(3) ?: ""
                Strategy(engine, code, ts, note)
            } catch (e: Exception) {
                null // 简单保护防坏数据
            }
        }
    }
}
