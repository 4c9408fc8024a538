/*
 * Wraps another lifecycle extender, times each doPhaseChange call with a monotonic mark, and logs
 * the cost under the given name through startupExtenderCostLine. Only doPhaseChange is forwarded
 * to the delegate, and the other lifecycle callbacks run the inherited defaults.
 */
package com.yy.myuko.application.startup

import co.touchlab.kermit.Logger
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.koin.KoinPhase
import kotlin.time.TimeSource

/**
 * 给一个 [KoinLifecycleExtender] 套上启动日志,记录它在每个启动阶段(`phase`)的代价。
 *
 * 约定:耗时 ≥1ms 或属 [KoinPhase.Running] 阶段时才记一行,避免空转阶段刷屏。
 */
internal class TimedStartupExtender(
    private val name: String,
    private val delegate: KoinLifecycleExtender,
    private val log: Logger = startupLog,
) : KoinLifecycleExtender {

    override fun doPhaseChange(phase: KoinPhase, context: KoinBootContext) {
        val sw = TimeSource.Monotonic.markNow()
        try {
            delegate.doPhaseChange(phase, context)
        } finally {
            // The time is in whole milliseconds, so anything under 1ms reads as 0 and is dropped
            // for phases other than Running.
            val elapsed = sw.elapsedNow().inWholeMilliseconds
            // 仅对 Running 阶段或耗时不足 1ms 以外的阶段出日志,避免空转阶段刷屏。
            if (phase == KoinPhase.Running || elapsed >= 1L) {
                log.i { startupExtenderCostLine(name, elapsed, phase) }
            }
        }
    }

    /** 仅代理 phase 变化;其余生命周期回调用默认实现。 */
    override fun doModulesLoading(context: KoinBootContext) = super.doModulesLoading(context)
    /**
     * These calls go to super, not to delegate, so the delegate's own overrides of these callbacks
     * are not reached through this wrapper.
     */
    override fun doConfiguring(context: KoinBootContext) = super.doConfiguring(context)
    override fun doPropertiesLoading(context: KoinBootContext) = super.doPropertiesLoading(context)
    override fun doStarting(context: KoinBootContext) = super.doStarting(context)
    override fun doRunning(context: KoinBootContext) = super.doRunning(context)
    override fun doReady(context: KoinBootContext) = super.doReady(context)
    override fun doStopping(context: KoinBootContext) = super.doStopping(context)
    override fun doStopped(context: KoinBootContext) = super.doStopped(context)

    override fun toString(): String = "Timed($name)"
}
