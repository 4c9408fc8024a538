/*
 * Runs the collection cycle on a timer inside the caller's scope: sync the script, read the stored
 * one, run the engine, hand the result on. runLock with tryLock makes an overlapping run return
 * null at once, so a runNow during a timed run is dropped, not queued. Every failure in a cycle
 * except cancellation is swallowed, and the loop keeps its schedule.
 */
package com.yy.myuko.feature.riskcollector.dynscript

import com.yy.myuko.feature.riskcollector.RiskCollectContext
import com.yy.myuko.feature.riskcollector.RiskCollectorEngine
import com.yy.myuko.feature.riskcollector.RiskCycleResult
import com.yy.myuko.feature.riskcollector.RiskScript
import com.yy.myuko.feature.riskcollector.RiskScriptLoader
import com.yy.myuko.feature.riskcollector.RiskVersionGate
import com.yy.myuko.feature.riskcollector.binding.SettingsRiskScriptStore
import com.yy.myuko.feature.riskcollector.capability.CapabilityScheduler
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 动态脚本风控采集的周期调度：首次延迟 [initialDelayMillis]（默认 60 秒）后跑一轮，此后每 [intervalMillis]
 * （默认 6 小时）一轮，延迟带 ±[jitterFraction] 抖动。每轮先经 [loader] 同步脚本（有更新版本才替换 [store] 中的），
 * 再以已存脚本经 [engine] 采集并上报，结果交 [onCycle]。没有可用脚本（未同步到或验签不过）时本轮不采集。
 * 同一时刻只跑一轮；[runNow] 立即补跑一轮。生命周期由接入方管（[start]/[stop]）。
 */
class RiskCollectorScheduler(
    private val store: SettingsRiskScriptStore,
    private val loader: RiskScriptLoader,
    private val engine: RiskCollectorEngine,
    private val context: () -> RiskCollectContext,
    private val onCycle: (RiskCycleResult) -> Unit = {},
    private val onSyncFailure: (Throwable) -> Unit = {},
    private val gate: RiskVersionGate = RiskVersionGate(),
    private val initialDelayMillis: Long = 60_000L,
    private val intervalMillis: Long = 6 * 60 * 60 * 1000L,
    private val jitterFraction: Double = 0.2,
    private val random: () -> Double = { Random.nextDouble() },
) {
    private var job: Job? = null
    private val runLock = Mutex()

    fun start(scope: CoroutineScope) {
        // While a job is active, start does nothing. After stop, start launches a new loop with a
        // fresh initial delay.
        if (job?.isActive == true) return
        job = scope.launch {
            delay(jittered(initialDelayMillis))
            // Each delay is cancellable, so stop ends the loop at its next suspension point.
            while (isActive) {
                runOnceSafe()
                delay(jittered(intervalMillis))
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** 立即跑一轮（已有一轮在跑时不叠加）。 */
    suspend fun runNow() {
        runOnceSafe()
    }

    private suspend fun runOnceSafe(): RiskCycleResult? {
        // tryLock does not wait, so a second caller gets null instead of running the cycle twice.
        if (!runLock.tryLock()) return null
        try {
            sync()
            // When the store still has no script after sync, nothing is collected and the cycle
            // returns null.
            val script = store.current() ?: return null
            val result = engine.runCycle(script, context())
            // An exception in onCycle is swallowed, so it cannot discard the result.
            runCatching { onCycle(result) }
            return result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return null
        } finally {
            runLock.unlock()
        }
    }

    /** 拉取新于已存版本的脚本；拉取或验签失败时保留已存脚本。 */
    private suspend fun sync() {
        // The stored version is what the loader must exceed; 0 when nothing is stored.
        val current = store.currentVersion()
        val fetched: RiskScript = try {
            loader.fetch(current)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            runCatching { onSyncFailure(e) }
            return
        }
        // The gate adds its own check on top of the loader's version check before the stored
        // script is replaced.
        if (gate.shouldRefresh(current, fetched.version)) store.update(fetched)
    }

    // Each delay draws a fresh random value, so successive intervals differ.
    private fun jittered(base: Long): Long = CapabilityScheduler.jitteredDelay(base, jitterFraction, random())
}
