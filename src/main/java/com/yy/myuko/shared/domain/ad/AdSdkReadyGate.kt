/*
 * Runs the ad client initializer one caller at a time and remembers success, so later calls return
 * at once. Both invoke and prewarm check for earlier success and then loop. The caller that moves
 * phase from Idle to InProgress checks again and runs runInit. Other callers suspend until phase
 * returns to Idle and then check again. runInit resets phase to Idle on every exit path, including
 * cancellation, and records the id only on success: invoke also marks the shared state ready,
 * while prewarm records it quietly.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * 广告 SDK 就绪闸的 single-flight + 幂等实现。
 *
 * CAS([Phase.Idle] → [Phase.InProgress])串行化并发调用,真正的 init 只跑 1 次:
 *   - invoke 成功后写 markSdkReady;prewarm 成功后只记 prewarmedAppSdkId(静默);
 *   - 失败不写 markSdkReady(允下次重试);成功置 initializedAppSdkId 兜住 markSdkReady 前的瞬态。
 */
class AdSdkReadyGate(
    private val state: AdvertisingState,
    private val initializer: AdClientInitializer,
) {
    sealed interface Phase {
        data object Idle : Phase
        data object InProgress : Phase
    }

    @Volatile
    private var initializedAppSdkId: String? = null

    @Volatile
    private var prewarmedId: String? = null

    private val phase = MutableStateFlow<Phase>(Phase.Idle)

    private val log = logger("AdSdkReadyGate")

    val prewarmedAppSdkId: String?
        get() = prewarmedId

    /**
     * Returns true if state already has an id. Otherwise, if an earlier init succeeded, it copies
     * that cached id into state through markSdkReady, so an id set by prewarm becomes wired on the
     * next invoke.
     */
    private fun alreadyInitialized(): Boolean {
        if (state.appSdkId != null) return true
        val cached = initializedAppSdkId ?: return false
        state.markSdkReady(cached)
        return true
    }

    private suspend fun runInit(appSdkId: String, wired: Boolean): Boolean {
        val ok = try {
            initializer.init(appSdkId)
        } catch (e: CancellationException) {
            // 取消时先把 phase 翻回 Idle 再重抛,否则闸会永久卡在 InProgress。
            phase.value = Phase.Idle
            throw e
        } catch (e: Throwable) {
            // 平台 SDK 内部异常归一为失败,允下次重试。
            log.w(e) { "广告 SDK init 异常,按失败处理(可重试)" }
            false
        }
        if (ok) {
            initializedAppSdkId = appSdkId
            // Only the wired path writes to state. A prewarm leaves state.appSdkId null, so a
            // later invoke still goes through alreadyInitialized to mark it ready.
            if (wired) state.markSdkReady(appSdkId) else prewarmedId = appSdkId
        }
        phase.value = Phase.Idle
        return ok
    }

    suspend operator fun invoke(appSdkId: String): Boolean {
        if (!isSupported()) return false
        if (alreadyInitialized()) return true
        while (true) {
            when (phase.value) {
                Phase.Idle -> {
                    // A failed CAS means another caller won the race, so loop to read phase again
                    // and wait instead.
                    if (!phase.compareAndSet(Phase.Idle, Phase.InProgress)) continue
                    // Idle -> InProgress 抢占期间 prewarm 可能已成功,复核一遍。
                    if (alreadyInitialized()) {
                        phase.value = Phase.Idle
                        return true
                    }
                    return runInit(appSdkId, wired = true)
                }
                Phase.InProgress -> {
                    // Suspends until the current holder resets phase to Idle; if that init failed,
                    // the loop tries to claim the gate itself.
                    phase.first { it == Phase.Idle }
                    if (alreadyInitialized()) return true
                    // 兜底(InProgress 期间 init 未成功):回环再抢
                }
            }
        }
    }

    fun isSupported(): Boolean = initializer.isSupported()

    suspend fun prewarm(appSdkId: String): Boolean {
        if (!isSupported()) return false
        // 已 wired / prewarm 过直接命中
        if (state.appSdkId != null || initializedAppSdkId != null) return true
        while (true) {
            when (phase.value) {
                Phase.Idle -> {
                    if (!phase.compareAndSet(Phase.Idle, Phase.InProgress)) continue
                    if (state.appSdkId != null || initializedAppSdkId != null) {
                        phase.value = Phase.Idle
                        return true
                    }
                    // 静默 init:不写 state.appSdkId。
                    return runInit(appSdkId, wired = false)
                }
                Phase.InProgress -> {
                    phase.first { it == Phase.Idle }
                    if (state.appSdkId != null || initializedAppSdkId != null) return true
                    // 早期 init 取消/失败:回环再抢
                }
            }
        }
    }
}
