/*
 * Holds the tunable durations used for exchange rechecks, with an injectable clock.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlin.time.Clock

/**
 * The default TTL is 86,400,000 ms, which is 24 hours. The nowMs clock can be replaced so time is
 * fixed in tests.
 */
class ExchangeRecheckTimings(
    val ttlMs: Long = 24 * 60 * 60 * 1000L,
    val settleMs: Long = 20_000L,
    val networkDebounceMs: Long = 800L,
    val networkBackoffMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_NETWORK_BACKOFF_MS,
    val visibleRetryMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_VISIBLE_RETRY_MS,
    val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
)
