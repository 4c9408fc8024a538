/*
 * Shared plumbing for startup extenders: a logger, dispatcher accessors, a per-phase timing
 * wrapper, a resolver that prefers the app's background scope from Koin, and a launcher that runs
 * named work and logs its failures. Each helper comes in a top-level form and an extension form
 * that delegate to each other.
 */
package com.yy.myuko.application.startup

import co.touchlab.kermit.Logger
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.koin.KoinPhase
import com.yy.myuko.core.platform.logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.Koin

/** 启动日志。 */
internal val startupLog: Logger = logger("Startup")

/** 启动扩展在后台协程里用的调度器。 */
object StartupDispatchers {
    // Getters read Dispatchers on each access instead of caching them.
    val Default: CoroutineDispatcher get() = Dispatchers.Default
    val IO: CoroutineDispatcher get() = Dispatchers.IO
}

/** 每个启动阶段的耗时日志行。 */
internal fun startupExtenderCostLine(name: String, elapsedMs: Long, phase: KoinPhase): String =
    "extender=$name phase=$phase cost_ms=$elapsedMs"

/** 给启动扩展套上 [TimedStartupExtender]，按阶段记耗时。 */
fun KoinLifecycleExtender.timed(name: String): KoinLifecycleExtender = TimedStartupExtender(name, this)

/**
 * Without this name, the function would compile to the same static signature,
 * (KoinLifecycleExtender, String), as the extension timed and clash with it.
 */
@JvmName("timedExtender")
fun timed(extender: KoinLifecycleExtender, name: String): KoinLifecycleExtender = extender.timed(name)

/**
 * 启动期后台作用域：优先用 Koin 里的应用级后台作用域，没有时用 [fallback] 建的自有作用域
 * （调用方据此判断作用域是否归自己取消）。
 */
fun startupBackgroundScope(koin: Koin, fallback: () -> CoroutineScope): CoroutineScope =
    koin.getOrNull<CoroutineScope>(anticrackReportScopeQualifier) ?: fallback()

/**
 * Renamed for the same reason: the extension and the top-level form both compile to a static
 * method taking Koin and the fallback.
 */
@JvmName("koinStartupBackgroundScope")
fun Koin.startupBackgroundScope(fallback: () -> CoroutineScope): CoroutineScope = startupBackgroundScope(this, fallback)

/** 在 [scope] 上于 [dispatcher] 启动一段启动工作；失败只记日志，不向作用域传播。 */
fun launchStartupWork(
    scope: CoroutineScope,
    name: String,
    dispatcher: CoroutineContext,
    work: suspend CoroutineScope.() -> Unit,
): Job = scope.launch(dispatcher) {
    try {
        work()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        startupLog.w(e) { "startup work $name failed" }
    }
}

@JvmName("launchStartupWorkIn")
fun CoroutineScope.launchStartupWork(
    name: String,
    dispatcher: CoroutineContext,
    work: suspend CoroutineScope.() -> Unit,
): Job = launchStartupWork(this, name, dispatcher, work)
