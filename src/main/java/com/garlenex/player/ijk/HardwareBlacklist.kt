/*
 * Decides whether a hardware video decoder should be avoided for a codec MIME type. It combines a
 * fixed list of SoC name fragments with failure counts stored in SharedPreferences. init must run
 * first: it stores the preferences handle and resolves the lowercase SoC name that the preset
 * check matches against. recordFailure writes one JSON record per codec, isBlocked reads it back
 * and applies the hit threshold and expiry, and clearExpired sweeps stale or unparseable records.
 * Before init, every query returns false.
 */
package com.garlenex.player.ijk

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONObject

object HardwareBlacklist {

    private const val PREFS_NAME = "garlenex_hw_blacklist"
    /**
     * Counted from the last failure; an older record is treated as absent and removed when read.
     */
    private const val EXPIRY_MS = 30L * 24 * 60 * 60 * 1000 // 30 days
    /**
     * One recorded failure leaves hitCount at 1, which does not block; a second within the expiry
     * window makes it 2 and blocks.
     */
    private const val HIT_THRESHOLD = 2

    private var prefs: SharedPreferences? = null
    /**
     * Stays empty until init, which turns the preset check off.
     */
    private var socName: String = ""

    // --- Preset blacklist: SoC name patterns whose hardware decoder is blocked per codec ---

    private val presetBlacklist: List<PresetEntry> = listOf(
        PresetEntry(
            codecMime = "video/hevc",
            socPatterns = setOf(
                "msm8953", "msm8937", "msm8940",
                "mt6771", "mt6769", "mt6833",
                "exynos7884", "exynos9611",
                "exynos850", "ums512"
            )
        ),
        PresetEntry(
            codecMime = "video/av01",
            socPatterns = setOf(
                "msm8953", "msm8937", "msm8940",
                "mt6771", "mt6769"
            )
        )
    )

    data class PresetEntry(val codecMime: String, val socPatterns: Set<String>)

    // --- SOC resolution ---

    private fun resolveSocName(): String {
        // From API 31 the SoC model is preferred, falling back to the hardware name when it is
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (Build.SOC_MODEL ?: Build.HARDWARE ?: "").lowercase()
                .let { return it }
        }
        return (Build.HARDWARE ?: "").lowercase()
    }

    private fun isPresetBlocked(codecMime: String): Boolean {
        if (socName.isEmpty()) return false
        // Matching is by substring, so a name such as "mt6771x" matches "mt6771"; a pattern
        // applies only to its own entry's codec.
        return presetBlacklist.any { entry ->
            entry.codecMime == codecMime &&
                    entry.socPatterns.any { pattern -> socName.contains(pattern) }
        }
    }

    // --- Public API ---

    fun init(context: Context) {
        // The application context is kept so this singleton holds no short-lived context.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        socName = resolveSocName()
    }

    fun isBlocked(codecMime: String): Boolean {
        // A preset match decides the answer without reading any stored record.
        if (isPresetBlocked(codecMime)) return true

        val sp = prefs ?: return false
        val key = toKey(codecMime)
        val raw = sp.getString(key, null) ?: return false

        return try {
            val obj = JSONObject(raw)
            val hitCount = obj.optInt("hitCount", 0)
            val lastFailMs = obj.optLong("lastFailMs", 0L)

            // A missing lastFailMs reads as 0, so such a record always counts as expired and is
            // deleted here.
            if (System.currentTimeMillis() - lastFailMs > EXPIRY_MS) {
                sp.edit().remove(key).apply()
                false
            } else {
                hitCount >= HIT_THRESHOLD
            }
        } catch (_: Exception) {
            // An unparseable record reads as not blocked but stays stored until clearExpired
            // removes it.
            false
        }
    }

    /**
     * Serialises the read-increment-write, so two concurrent failures cannot both read the same
     * count and lose an increment.
     */
    @Synchronized
    fun recordFailure(codecMime: String, errorCode: Int) {
        val sp = prefs ?: return
        val key = toKey(codecMime)
        val now = System.currentTimeMillis()

        val existing = sp.getString(key, null)
        var firstFailMs: Long
        var newHitCount: Int

        // Both a first failure and an unparseable record restart the count at 1 with now as the
        // first-failure time.
        if (existing == null) {
            firstFailMs = now
            newHitCount = 1
        } else {
            try {
                val obj = JSONObject(existing)
                if (now - obj.optLong("lastFailMs", 0L) > EXPIRY_MS) {
                    // An expired record counts as absent, so the count restarts.
                    firstFailMs = now
                    newHitCount = 1
                } else {
                    // The original first-failure time is kept; only hitCount and lastFailMs advance.
                    firstFailMs = obj.optLong("firstFailMs", now)
                    newHitCount = obj.optInt("hitCount", 0) + 1
                }
            } catch (_: Exception) {
                firstFailMs = now
                newHitCount = 1
            }
        }

        writeEntry(sp, key, errorCode, newHitCount, firstFailMs, now)
    }

    fun clearExpired() {
        val sp = prefs ?: return
        val now = System.currentTimeMillis()
        val expiredKeys = mutableListOf<String>()

        // Only String values under the "bl_" prefix are examined, so other keys in the file are
        // left untouched.
        sp.all.forEach { (key, value) ->
            if (key.startsWith("bl_") && value is String) {
                try {
                    val obj = JSONObject(value)
                    val lastFailMs = obj.optLong("lastFailMs", 0L)
                    if (now - lastFailMs > EXPIRY_MS) expiredKeys.add(key)
                } catch (_: Exception) {
                    expiredKeys.add(key)
                }
            }
        }

        if (expiredKeys.isNotEmpty()) {
            // All removals go through one editor and are applied together.
            sp.edit().run {
                expiredKeys.forEach { remove(it) }
                apply()
            }
        }
    }

    // --- Internal helpers ---

    private fun toKey(codecMime: String): String = "bl_$codecMime"

    private fun writeEntry(
        sp: SharedPreferences,
        key: String,
        errorCode: Int,
        hitCount: Int,
        firstFailMs: Long,
        lastFailMs: Long
    ) {
        val obj = JSONObject()
        obj.put("errorCode", errorCode)
        obj.put("hitCount", hitCount)
        obj.put("firstFailMs", firstFailMs)
        obj.put("lastFailMs", lastFailMs)
        // apply persists asynchronously but updates the in-memory map at once, so a following
        // isBlocked sees the new count.
        sp.edit().putString(key, obj.toString()).apply()
    }
}
