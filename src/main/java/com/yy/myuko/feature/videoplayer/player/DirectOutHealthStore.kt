package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Build
import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.max

/**
 * Persistent circuit breaker for direct output: after [DENY_THRESHOLD] consecutive fallbacks
 * direct output is denied for [WINDOW_MS] or until the app version changes.
 */
@StabilityInferred(parameters = 0)
class DirectOutHealthStore(
    context: Context,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val versionCode: () -> Long = { appVersionCode(context) },
) {

    // Lazy, so preferences are not opened at construction; the application context avoids holding
    // the caller's context.
    private val prefs by lazy {
        context.applicationContext.getSharedPreferences(
            "player_direct_out_health",
            Context.MODE_PRIVATE,
        )
    }

    /**
     * Records a fallback and returns the new consecutive count, 0 on failure. Reaching the
     * threshold stamps the denial time and app version.
     */
    fun onFallback(): Int = runCatching {
        // A streak cleared earlier in this play counts again.
        val current = max(prefs.getInt(KEY_FALLBACKS, 0), clearedThisPlay) + 1
        // Reset so a cleared streak is added back at most once per play. Example: streak 2
        // cleared, then a fallback gives max(0, 2) + 1 = 3 and trips the breaker.
        clearedThisPlay = 0
        prefs.edit()
            .putInt(KEY_FALLBACKS, current)
            .apply {
                // Only the exact crossing stamps the denial, so fallbacks 4, 5 and later keep the
                // first denial time.
                if (current == DENY_THRESHOLD) {
                    putLong(KEY_DENIED_AT, nowMs())
                    putLong(KEY_DENIED_VERSION, versionCode())
                }
            }
            .apply()
        current
    }.getOrDefault(0)

    /** Starts a new play: forgets the streak cleared during the previous one. */
    fun onNewPlay() {
        clearedThisPlay = 0
    }

    /** Diagnostic token "<denied 1/0>:<count>", using the same checks as [isDenied]; null on error. */
    fun diagValue(): String? = runCatching {
        val count = prefs.getInt(KEY_FALLBACKS, 0)
        val deniedAt = prefs.getLong(KEY_DENIED_AT, 0L)
        val elapsed = nowMs() - deniedAt
        // Same window test as isDenied, but an expired denial is only reported, never reset here.
        val denied = count >= DENY_THRESHOLD && deniedAt > 0L && elapsed in 0 until WINDOW_MS &&
            prefs.getLong(KEY_DENIED_VERSION, -1L) == versionCode()
        "${if (denied) 1 else 0}:$count"
    }.getOrNull()

    /**
     * Whether the breaker is in effect (denial less than 7 days old and from this version).
     * An expired denial resets the breaker.
     */
    fun isDenied(): Boolean = runCatching {
        val count = prefs.getInt(KEY_FALLBACKS, 0)
        if (count < DENY_THRESHOLD) {
            false
        } else {
            val deniedAt = prefs.getLong(KEY_DENIED_AT, 0L)
            // A negative elapsed time, from a clock set back, counts as outside the window and
            // resets the breaker.
            val elapsed = nowMs() - deniedAt
            val inWindow = deniedAt > 0L &&
                elapsed in 0 until WINDOW_MS &&
                prefs.getLong(KEY_DENIED_VERSION, -1L) == versionCode()
            if (!inWindow) {
                // Expired or from another version: reset the breaker.
                prefs.edit().putInt(KEY_FALLBACKS, 0).remove(KEY_DENIED_AT).remove(KEY_DENIED_VERSION)
                    .apply()
            }
            inWindow
        }
    }.getOrDefault(false)

    /** Streak cleared by [onHealthy] during the current play. */
    private var clearedThisPlay = 0

    /** Clears a streak below the threshold, remembering it for the rest of this play. */
    fun onHealthy() {
        runCatching {
            val value = prefs.getInt(KEY_FALLBACKS, 0)
            // Only streaks of 1 or 2 are cleared; at or above the threshold a healthy play does
            // not lift a denial.
            if (value !in 1 until DENY_THRESHOLD) return@runCatching
            clearedThisPlay = value
            prefs.edit().putInt(KEY_FALLBACKS, 0).apply()
        }
    }

    companion object {
        private const val KEY_FALLBACKS = "consecutive_fallbacks"
        private const val KEY_DENIED_AT = "denied_at_ms"
        private const val KEY_DENIED_VERSION = "denied_version_code"

        internal const val DENY_THRESHOLD = 3
        /**
         * 604,800,000 ms.
         */
        internal const val WINDOW_MS = 7L * 24 * 60 * 60_000 // 7 days

        @Suppress("DEPRECATION")
        private fun appVersionCode(context: Context): Long = runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode needs API 28; any failure yields -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        }.getOrDefault(-1L)
    }
}
