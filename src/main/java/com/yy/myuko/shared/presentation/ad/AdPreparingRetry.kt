/*
 * Runs an ad enqueue action and repeats it while it fails with Preparing, pausing a jittered
 * backoff before each retry. One call happens first, then at most one more per backoff entry, so
 * the default list allows four calls in total.
 */
package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import com.yy.myuko.core.platform.retryJitterMs
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdSuccess
import kotlinx.coroutines.delay

/** 默认退避序列(ms)：1/2/4s。*/
private val AD_PREPARING_RETRY_BACKOFF_MS = listOf(1_000L, 2_000L, 4_000L)

/**
 * 执行 [enqueue]，结果为 `Left(AdError.Preparing)` 时按 [backoffMs] 逐次退避(加抖动)后重试，
 * 其他结果或退避用尽时返回最后一次结果。
 *
 * @param backoffMs 每次重试前的基础退避(ms)，长度=最多重试次数。
 * @param onRetry 每次重试前回调(第 N 次重试, 加抖动后的退避 ms)，默认 no-op。
 * @param enqueue 待重试的动作。
 */
internal suspend fun retryWhilePreparing(
    backoffMs: List<Long> = AD_PREPARING_RETRY_BACKOFF_MS,
    onRetry: (ordinal: Int, backoffPlusJitterMs: Long) -> Unit = { _, _ -> },
    enqueue: suspend () -> Either<AdError, AdSuccess>
): Either<AdError, AdSuccess> {
    var outcome = enqueue()
    for ((ordinal, base) in backoffMs.withIndex()) {
        val failure = outcome.leftOrNull()
        // A success or any other error stops retrying at once.
        if (failure != AdError.Preparing) return outcome
        val jittered = retryJitterMs(base)
        onRetry(ordinal + 1, jittered)
        delay(jittered)
        outcome = enqueue()
    }
    // Reached when backoffs run out, so the result may still be Preparing; an empty list returns
    // the first result.
    return outcome
}
