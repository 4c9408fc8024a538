/*
 * Decides whether the ad-free incentive prompt may show, and keeps the counts that decision needs.
 * configFor loads the config and checks the gates in order, skipping with the first reason that
 * fails. Callers record each show with recordShown and each refusal with recordRefused, and these
 * feed the daily cap and cooldown checks. State lives in one Settings store, created on first use.
 * If creating it throws, counts read as zero, refusals read as never, and writes are dropped.
 */
package com.yy.myuko.shared.presentation.component.adfree

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyUserLevel
import java.util.concurrent.CancellationException

/**
 * 免广告激励弹窗频控：配置开启、页面在生效页内、用户在目标档位、当日弹出次数未达上限，
 * 且距上次拒绝已过冷却时长时才放行。计数与拒绝时刻持久化在 [Settings] 中（按自然日计数）。
 */
class AdFreeIncentiveFrequencyController(
    private val settingsFactory: Settings.Factory,
    private val loadConfig: suspend () -> PrivilegeSupplyConfig,
    private val userLevel: () -> PrivilegeSupplyUserLevel?,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    private val log = logger("AdFreeIncentiveFrequency")

    private val settings: Settings? by lazy {
        runCatching { settingsFactory.create("ad_free_incentive_frequency") }.getOrNull()
    }

    // This is the whole-day count since the epoch in UTC, so the daily count resets at UTC
    // midnight; for example, 90_000_000 ms divided by 86_400_000 gives day 1.
    private fun today(): Long = nowMs() / DAY_MS

    /** The config to prompt with on [page], or null when the prompt must not show now. */
    suspend fun configFor(page: String): PrivilegeSupplyConfig? {
        val config = try {
            loadConfig()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller is not logged and treated as a
            // failed config load.
            throw e
        } catch (e: Exception) {
            log.w { "privilege supply config load failed: ${e::class.simpleName}" }
            return null
        }
        val reason = when {
            !config.enabled -> "disabled"
            // An empty effectivePages list allows every page.
            config.effectivePages.isNotEmpty() && page !in config.effectivePages -> "page"
            // When the user level is unknown, only a config that targets all levels passes.
            !(userLevel()?.let(config::isTargetLevel) ?: config.targetsAllLevels) -> "level"
            shownToday() >= config.popupDailyCap -> "daily_cap"
            // With a 60 000 ms cooldown, a refusal 30 000 ms ago gives a gap inside 0 until 60
            // 000, so the prompt is skipped. A refusal time later than now gives a negative gap,
            // which passes.
            nowMs() - lastRefusedAtMs() in 0 until config.dismissCooldownMillis -> "cooldown"
            else -> null
        }
        if (reason != null) {
            log.d { "ad free incentive skipped page=$page reason=$reason" }
            return null
        }
        return config
    }

    fun shownToday(): Int {
        val s = settings ?: return 0
        // A stored day other than today means the count belongs to an earlier day, so it reads as
        // 0.
        return if (s.getLong(KEY_DAY, -1L) == today()) s.getInt(KEY_COUNT, 0) else 0
    }

    // Halving Long.MIN_VALUE keeps nowMs() minus this default from overflowing and leaves a huge
    // positive gap, so a user who never refused is outside any cooldown.
    private fun lastRefusedAtMs(): Long = settings?.getLong(KEY_REFUSED_AT, Long.MIN_VALUE / 2) ?: (Long.MIN_VALUE / 2)

    fun recordShown() {
        val s = settings ?: return
        // The count is read before the day is rewritten, so the first show of a new day stores 1,
        // not the old count plus one.
        val count = shownToday() + 1
        s.putLong(KEY_DAY, today())
        s.putInt(KEY_COUNT, count)
    }

    fun recordRefused() {
        settings?.putLong(KEY_REFUSED_AT, nowMs())
    }

    private companion object {
        const val DAY_MS = 86_400_000L
        const val KEY_DAY = "shown_day"
        const val KEY_COUNT = "shown_count"
        const val KEY_REFUSED_AT = "refused_at_ms"
    }
}
