/*
 * Process-wide state: maxHeight and metered are set from outside, and a one-shot primed signal
 * lets playback wait briefly for the first config before reading cap.
 */
package com.yy.myuko.shared.domain.playback

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 计费网络起播画质上限。[maxHeight] 来自回退开关（0 = 不限），[metered] 由网络监听更新；
 * 配置首次就位后 [markPrimed]，起播前 [awaitPrimed] 最多等一小会儿。
 */
object MeteredStartQuality {
    @Volatile
    var maxHeight: Int = 0

    @Volatile
    var metered: Boolean = false

    /**
     * Completes once; repeated markPrimed calls have no effect, and awaitPrimed returns at once
     * afterwards.
     */
    private val primed = CompletableDeferred<Unit>()

    fun markPrimed() {
        primed.complete(Unit)
    }

    /**
     * Returns after at most timeoutMs (300 by default) whether or not priming happened; a timeout
     * is not reported.
     */
    suspend fun awaitPrimed(timeoutMs: Long = PRIME_WAIT_MS) {
        withTimeoutOrNull(timeoutMs) { primed.await() }
    }

    /** 计费网络且配了上限时的档位上限（rank 即画面高度）；否则 null。 */
    fun cap(): Int? = maxHeight.takeIf { metered && it > 0 }

    private const val PRIME_WAIT_MS = 300L
}
