/*
 * Runs a server capability round on a schedule: each round loads the last stored bundle version,
 * passes it to the engine, and saves the returned version only if it moved forward. start launches
 * one coroutine that waits a jittered initial delay, retries with growing delays while a round
 * returns an outcome that is not resolved, then repeats at the regular interval. runLock keeps
 * triggerNow and the loop from overlapping. stop cancels the coroutine.
 */
package com.yy.myuko.feature.riskcollector.capability

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 服务端能力下发的周期调度：首次延迟 [initialDelayMillis] 后跑一轮；若结果存在但未判定完成（gateResolved 为 false），
 * 按指数退避短间隔重试，最多 [MAX_COLD_RETRIES] 轮；此后按 [intervalMillis] 周期重跑。所有延迟都带 ±[jitterFraction] 抖动。
 *
 * - **首次延迟 [initialDelayMillis]**（默认 1 分钟）。
 * - **周期 [intervalMillis]**（默认 6 小时=21_600_000）。
 * - **[jitterFraction]** 默认 0.2；[random] 注入随机源便于测试（默认 `{ Random.nextDouble() }`）。
 *
 * [onRun] 是单轮收尾之后的回调（默认 no-op）；它抛出的错误被静默吞掉，不阻断周期循环。
 * 生命周期由接入方管（[start]/[stop]）。
 */
class CapabilityScheduler(
    private val engine: CapabilityPluginEngine,
    private val versionStore: CapabilityVersionStore,
    private val intervalMillis: Long = 6 * 60 * 60 * 1000L,
    private val initialDelayMillis: Long = 60_000L,
    /** 周期抖动系数（±fraction）。默认 0.2。 */
    private val jitterFraction: Double = 0.2,
    /** 随机源（0..1）——注入便于测试。 */
    private val random: () -> Double = { Random.nextDouble() },
    private val onRun: (CapabilityRunOutcome) -> Unit = {},
) {
    // Lets start ignore a second call while the loop is active; stop clears it so a later start
    // can launch again.
    private var job: Job? = null

    /** 保证同一时刻只跑一轮。 */
    private val runLock = Mutex()

    /** 单跳抖动延迟。 */
    private fun jittered(base: Long): Long = jitteredDelay(base, jitterFraction, random())

    /**
     * 跑一次完整能力轮：`load → runOnce → save` + `onRun(outcome)` 收尾。
     * 已有一轮在跑时直接返回 `null`；常规异常静默吞掉并返回 `null`，只放行协程取消（[CancellationException] 重抛）。
     * `onRun` 回调抛错也被吞掉。
     */
    private suspend fun runOnceSafe(): CapabilityRunOutcome? {
        // tryLock does not wait, so a round requested while another runs returns null at once, and
        // in the cold loop that null ends the retries.
        if (!runLock.tryLock()) return null
        try {
            val last = versionStore.load()
            val outcome = engine.runOnce(last)
            // 仅 processed 且版本前进时才存。
            if (outcome.processed && outcome.bundleVersion > last) versionStore.save(outcome.bundleVersion)
            // Wrapped separately so a failing callback does not turn a finished round into null.
            runCatching { onRun(outcome) }
            return outcome
        } catch (e: CancellationException) {
            throw e // 协程取消放行
        } catch (e: Throwable) {
            return null // 常规异常静默跳过本轮
        } finally {
            runLock.unlock()
        }
    }

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch {
            // 首跑：延迟后先判 isActive 再跑；结果存在但未判定完成则按指数退避重试，直到完成或达到 MAX_COLD_RETRIES。
            delay(jittered(initialDelayMillis))
            if (isActive) {
                var outcome = runOnceSafe()
                var attempt = 0
                // A null outcome, from an error or a busy lock, also leaves this loop and goes
                // straight to the periodic loop.
                while (outcome != null && !outcome.gateResolved && attempt < MAX_COLD_RETRIES) {
                    attempt++
                    delay(jittered(coldRetryDelay(attempt)))
                    if (!isActive) break
                    outcome = runOnceSafe()
                }
            }
            while (isActive) {
                delay(jittered(intervalMillis))
                runOnceSafe()
            }
        }
    }

    fun stop() {
        // Cancellation makes the pending delay or running round throw CancellationException, which
        // runOnceSafe rethrows after its finally releases the lock.
        job?.cancel()
        job = null
    }

    /** 立即触发一轮（经单轮入口，与周期环同收尾）。 */
    suspend fun triggerNow() {
        runOnceSafe()
    }

    private fun coldRetryDelay(attempt: Int): Long = coldRetryDelay(attempt, COLD_RETRY_BASE_MS, COLD_RETRY_MAX_MS)

    companion object {
        /** 未判定完成时最多重试几轮。 */
        private const val MAX_COLD_RETRIES = 6

        /** 指数退避：基址 / 上限（毫秒）。 */
        private const val COLD_RETRY_BASE_MS = 10_000L
        private const val COLD_RETRY_MAX_MS = 60_000L

        /** 第 [attempt] 轮（1 起）的重试延迟：从基址起每轮乘 1.5，封顶 [max]。 */
        fun coldRetryDelay(attempt: Int, base: Long, max: Long): Long {
            var d = base.coerceAtMost(max)
            // With base 10000 and max 60000, attempts 1 to 6 give 10000, 15000, 22500, 33750,
            // 50625, then 60000 because 75937 is capped.
            repeat((attempt - 1).coerceAtLeast(0)) { d = minOf(max, d + d / 2) }
            return d
        }

        /**
         * 周期抖动：在基准上下 ±[fraction] 均匀抖动。
         * (1 - f + 2f*u)：f=0.2, u∈[0,1] ⇒ factor∈[0.8,1.2]。fraction≤0 时返回基准；结果不小于 0。
         */
        fun jitteredDelay(base: Long, fraction: Double, rand: Double): Long {
            if (fraction <= 0.0) return base
            // For base 60000 and fraction 0.2, rand 0 gives 48000 and rand 0.5 gives 60000.
            val factor = 1.0 - fraction + 2.0 * fraction * rand.coerceIn(0.0, 1.0)
            // A fraction above 1 with a small rand makes the factor negative, so the result is
            // clamped to 0.
            return (base * factor).toLong().coerceAtLeast(0L)
        }
    }
}
