/*
 * Connects crash reporting to the Koin lifecycle. doReady reads the crash-report properties and,
 * when they are enabled, installs an uncaught-exception hook that records crash snapshots, stamps
 * the run for exit-info collection, and starts a background round that collects exit records and
 * then uploads the backlog. doRunning waits for that round and uploads again only if it did not
 * settle. doStopping cancels the shared scope. The phases pass state through fields, so doRunning
 * and doStopping act only after doReady has set enabled and created the scope.
 */
package com.yy.myuko.application.crash

import arrow.core.Either

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.koin.KoinPropInstance
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.serialization.convertMapToJsonElement
import com.yy.myuko.core.serialization.convertToFinalJsonElement
import com.yy.myuko.shared.data.crash.platform.EarlyCrashHandoff
import com.yy.myuko.shared.data.crash.platform.EarlyCrashPhase
import com.yy.myuko.shared.data.crash.platform.UncaughtCrashHook
import com.yy.myuko.shared.domain.crash.model.CrashExitInfoCollector
import com.yy.myuko.shared.domain.crash.model.UncaughtCrash
import com.yy.myuko.shared.domain.crash.usecase.RecordCrashUseCase
import com.yy.myuko.shared.domain.crash.usecase.UploadPendingCrashReportsUseCase

import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 崩溃日志组合根：宿主 [KoinLifecycleExtender]。
 *
 * - doReady：解析 [CrashReportProperties]，启用时装未处理异常 hook（[UncaughtCrashHook]），
 *   记录进程退出身份，并在独立 scope 中先采集进程退出记录、再补报积压崩溃日志。
 * - doRunning：等首轮补报结束；首轮未完成（超时 / 异常）则再补一轮。
 * - doStopping：取消补报 scope。
 */
class CrashReportExtender : KoinLifecycleExtender {

    private companion object {
        /**
         * One logger per class, tagged "CrashReport", used by the hook callback and by the
         * background rounds alike.
         */
        val logger = logger("CrashReport")
    }

    /**
     * Stays false until doReady decodes enabled properties, so doRunning does nothing without
     * them.
     */
    private var enabled = false
    /**
     * Read when a crash happens, as the cap on the on-the-spot upload timeout.
     */
    private var immediateUploadTimeoutMs = 0L

    /**
     * doReady 首轮补报是否已完成：doRunning 据此跳过重跑。
     * Volatile：写在补报协程、读在 doRunning 的协程。
     */
    @Volatile
    private var catchUpSettled: Boolean = false

    /**
     * Taken when this extender is constructed; recordCrash measures its elapsed time from here.
     */
    private val bootMark = TimeSource.Monotonic.markNow()

    // region 本类内传播状态
    /** doReady 起的补报 scope，doStopping 时取消。 */
    private var scope: CoroutineScope? = null

    /** doReady 起的首轮补报 job；doRunning 接续时先 join。 */
    private var catchUpJob: Job? = null
    // endregion

    override fun doReady(context: KoinBootContext) {
        // recordCrash reads this phase marker into the crash snapshot.
        EarlyCrashPhase.current = "koin_ready"

        // 按 CrashReportProperties 上 KoinPropInstance 声明的前缀截取属性子树，再解码为属性实例
        val allProps = context.properties
        // The prefix is the preKey of the first KoinPropInstance annotation, or empty if there is
        // none, in which case every property is decoded.
        val prefix = CrashReportProperties.serializer().descriptor.annotations
            .filterIsInstance<KoinPropInstance>()
            .firstOrNull()
            ?.preKey ?: ""
        val props = if (prefix.isEmpty()) {
            allProps
        } else {
            // The match is plain startsWith, followed by stripping leading dots, e.g. prefix
            // "crash" turns "crash.enabled" into "enabled".
            allProps
                .filterKeys { it.startsWith(prefix) }
                .mapKeys { entry -> entry.key.removePrefix(prefix).trimStart { it == '.' } }
        }
        val decoded: CrashReportProperties? = if (props.isEmpty()) {
            null
        } else {
            // A lone empty key means the prefix key itself held the whole value, so that value is
            // converted directly instead of being wrapped as a map.
            val element: JsonElement = if (props.size == 1 && props.keys.first() == "") {
                convertToFinalJsonElement(props.values.first())
            } else {
                convertMapToJsonElement(props)
            }
            // Unknown keys are ignored, so unrelated properties that share the prefix do not break
            // decoding.
            Json { ignoreUnknownKeys = true }.decodeFromJsonElement<CrashReportProperties?>(element)
        }
        // With no matching properties, or a null decode, the defaults apply.
        val resolvedProps = decoded ?: CrashReportProperties()

        enabled = resolvedProps.enabled
        immediateUploadTimeoutMs = resolvedProps.immediateUploadTimeoutMs

        if (!enabled) {
            EarlyCrashHandoff.mainHookInstalled = true  // 没 hook 也要标记，免得一直等
            logger.i { "Crash report disabled" }
            return
        }

        // The callback runs on the crashing thread and resolves its use case from Koin at crash
        // time.
        UncaughtCrashHook.install { crash -> recordCrash(context, crash) }
        EarlyCrashHandoff.mainHookInstalled = true
        logger.i { "Crash report hook installed" }

        // Runs synchronously on the calling thread, before the background round is launched.
        stampExitInfoRun(context)

        // 首轮补报在后台跑；完成则置 catchUpSettled，doRunning 免重跑
        launchCatchUp(context)
    }
    override fun doRunning(context: KoinBootContext) {
        EarlyCrashPhase.current = "running"

        if (!enabled) return
        // The job is captured before launching, so joining does not depend on the field that
        // doStopping clears.
        val first = catchUpJob
        // If doReady never created a scope, nothing is launched.
        scope?.launch {
            try {
                first?.join()
                // The rerun happens only when the first round did not set the flag: on timeout, on
                // remaining above zero, on a Left result, or on a throw.
                if (!catchUpSettled) uploadPending(context)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that doStopping ends this coroutine instead of
                // having it logged as a failure.
                throw e
            } catch (t: Throwable) {
                // 补报是增值动作，失败不阻塞启动
                logger.w(t) { "崩溃补报失败（doRunning 补报，已兜住）" }
            }
        }
    }
    override fun doStopping(context: KoinBootContext) {
        // Cancels both the first round and any doRunning round, because they share this scope.
        scope?.cancel()
        scope = null
        catchUpJob = null
    }

    /** 捕获到未处理异常：落盘崩溃快照，并按启动耗时换算的超时尝试现场上报。 */
    private fun recordCrash(context: KoinBootContext, crash: UncaughtCrash) {
        logger.e(crash.throwable) { "捕获未处理异常 thread=${crash.threadName}" }
        // 快照需携带当前阶段
        val phase = EarlyCrashPhase.current
        // The upload timeout is the smaller of the configured cap and this elapsed time, floored
        // at 0. For example, a cap of 3000 with 800 ms elapsed gives 800, and with 10000 ms
        // elapsed gives 3000.
        val budgetMs = bootMark.elapsedNow().inWholeMilliseconds
        // The outer Left means lookup or invoke threw, the inner Left is a recording failure, and
        // a null receipt means the snapshot was saved but not uploaded.
        Either.catch {
            context.koin.get<RecordCrashUseCase>().invoke(
                crash,
                budgetMs,
                startupAwareUploadTimeoutMs(budgetMs, immediateUploadTimeoutMs),
                phase,
            )
        }
            .fold(
                ifLeft = { logger.e(it) { "崩溃快照落盘异常，交还原处理链" } },
                ifRight = { recorded ->
                    recorded.fold(
                        ifLeft = { logger.w { "崩溃快照落盘失败: $it" } },
                        ifRight = { result ->
                            result.receipt?.let { receipt ->
                                logger.i { "崩溃日志已现场上报 crashId=${result.report.crashId} reportId=${receipt.reportId}" }
                            } ?: logger.i {
                                "崩溃快照已落盘 crashId=${result.report.crashId} phase=$phase，现场未上报（超时 / 失败 / 未开现场上报），下次启动补报"
                            }
                        },
                    )
                },
            )
    }

    /** 进程退出记录身份记录；失败只记日志。 */
    private fun stampExitInfoRun(context: KoinBootContext) {
        Either.catch {
            // getOrNull turns a missing collector into a no-op.
            context.koin.getOrNull<CrashExitInfoCollector>()?.stampRun()
        }
            .onLeft { logger.w { "进程退出记录身份记录失败: $it" } }
    }

    /** 补采进程退出记录（可中断地在当前线程执行采集）；失败只记日志。 */
    private suspend fun collectExitInfo(context: KoinBootContext) {
        // runInterruptible lets the 5000 ms timeout interrupt a blocking collect. A missing
        // collector counts as 0 and logs nothing.
        Either.catch {
            context.koin.getOrNull<CrashExitInfoCollector>()
                ?.let { collector -> runInterruptible { collector.collect() } }
                ?: 0
        }
            .onRight { count ->
                if (count > 0) {
                    logger.i { "进程退出记录补采 $count 条" }
                }
            }
            .onLeft { logger.w { "进程退出记录补采失败: $it" } }
    }

    /** 返回是否已补完（remaining 归零；无 use case 也算补完）；Left 失败视未补完。 */
    private suspend fun uploadPending(
        context: KoinBootContext,
    ): Boolean = context.koin
        .getOrNull<UploadPendingCrashReportsUseCase>()
        ?.invoke()
        ?.onRight { summary ->
            // 无任何补报动作时静默
            if (summary.uploaded + summary.dropped + summary.remaining + summary.throttled > 0) {
                // uploadPending returns true only when remaining is 0 or the use case is absent,
                // and false on Left or on any remaining reports.
                logger.i { "崩溃日志补报完成: $summary" }
            }
        }
        ?.onLeft { logger.w { "崩溃日志补报失败: $it" } }
        ?.fold(ifLeft = { false }, ifRight = { it.remaining == 0 })
        ?: true

    /**
     * doReady 首轮：新建补报 scope，先采集进程退出记录再补报，整体限时 5000ms；
     * 超时则 catchUpSettled 保持 false，由 doRunning 再补一轮。
     */
    private fun launchCatchUp(context: KoinBootContext) {
        // A new scope is created for each call. SupervisorJob keeps the doRunning child alive if
        // this one fails, and the handler logs anything uncaught.
        catchUpJob = CoroutineScope(
            SupervisorJob() + Dispatchers.IO +
                CoroutineExceptionHandler { _, t -> logger.w(t) { "崩溃补报失败（doReady 先采后报，已兜住）" } },
        ).also { scope = it }.launch {
            val label = "doReady 先采后报"
            try {
                val start = TimeSource.Monotonic.markNow()
                // The 5000 ms limit covers collection and upload together.
                val settled = withTimeoutOrNull(5_000L) {
                    collectExitInfo(context)
                    uploadPending(context)
                }
                // settled is null on timeout and false when reports remain, and only true sets the
                // flag.
                catchUpSettled = settled == true
                if (settled == null) {
                    logger.w {
                        "崩溃补报 doReady 轮超时 5000ms，doRunning 再补一轮"
                    }
                } else {
                    logger.i {
                        "崩溃补报 doReady 轮结束 settled=$settled cost_ms=${start.elapsedNow().inWholeMilliseconds}"
                    }
                }
            } catch (e: CancellationException) {
                // The timeout of withTimeoutOrNull returns null here rather than throwing, so this
                // catch sees only outer cancellation.
                throw e
            } catch (t: Throwable) {
                logger.w(t) { "崩溃补报失败（$label，已兜住）" }
            }
        }
    }
}

/**
 * 现场上报的超时：不超过配置的上限，也不超过进程已运行的时长——启动早期的崩溃（可能是崩溃循环）
 * 不让崩溃线程久等，留给下次启动补报。
 */
internal fun startupAwareUploadTimeoutMs(elapsedSinceBootMs: Long, immediateUploadTimeoutMs: Long): Long =
    immediateUploadTimeoutMs.coerceAtMost(elapsedSinceBootMs).coerceAtLeast(0L)
