/*
 * Watches for the shield block activity in two ways: a lifecycle callback catches later launches
 * along with their numeric intent extras, and a one-time task scan at install finds an earlier
 * launch. Every hit goes through onHit, where the shared BlockPageReportOnce gate classifies it.
 * On a first hit the report is persisted at once, and a daemon thread then seals the gate and
 * uploads. On an enriched hit the report is persisted again. KoinSink fixes one timestamp and one
 * ID lazily, so every persist and upload for a sink refers to the same record.
 */
package com.yy.myuko.app.tinker

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.model.CrashReport
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin

/**
 * 加固拦截页（Shield `SupportBlockActivity`）被拉起的观测与上报。
 *
 * - 启动时扫描当前任务栈，并通过 Activity 生命周期回调捕获拦截页；
 * - 每次命中先同步落盘，首次命中时由后台线程上报；
 * - 观测路径的任何异常都被吞掉并以 warn 级记录，不影响启动。
 */
object BlockPageReporter {
    private val logger = logger("BlockPageReporter")

    /** 会话内的观测门禁：决定一次命中是首次、补充还是忽略 */
    private val once = BlockPageReportOnce()

    /** 首次观测缺少 extras 时，上报前等待补充信息的时长 */
    private const val ENRICH_WAIT_MS = 300L

    /** 上报超时 */
    private const val UPLOAD_TIMEOUT_MS = 10_000L

    /** 在当前任务栈的栈顶/栈底 Activity 中查找拦截页，找不到返回 null */
    private fun findBlockActivityInTasks(application: Application): String? {
        // Without an ActivityManager no scan can be done, so the registration path reports
        // nothing.
        val am = application.getSystemService(ActivityManager::class.java) ?: return null
        for (task in am.appTasks) {
            // A task whose info cannot be read is skipped rather than aborting the scan.
            val info = try { task.taskInfo } catch (t: Throwable) { null } ?: continue
            val top = listOfNotNull(
                info.topActivity?.className,
                info.baseActivity?.className,
            )
            // The top activity is checked before the base activity, and the first task with a
            // match decides the returned class name.
            top.firstOrNull { isShieldBlockActivity(it) }?.let { return it }
        }
        return null
    }

    /**
     * The time since process start is uptime minus the process start uptime; for example, 5200 -
     * 4000 gives 1200 ms.
     */
    private fun onHit(sink: BlockPageSink, detection: BlockPageDetection, activityClass: String, extras: List<String>?) {
        val obs = BlockPageObservation(
            via = detection.tag,
            activityClass = activityClass,
            sinceProcessStartMs = SystemClock.uptimeMillis() - Process.getStartUptimeMillis(),
            extras = extras,
        )
        when (once.record(obs)) {
            BlockPageReportOnce.Outcome.FIRST -> {
                // The observation is read back from the gate instead of using obs, so what is
                // persisted is whatever the gate currently holds.
                val current = once.current()
                if (current != null) {
                    sink.persist(current)
                    logger.w { "加固拦截页被拉起（观测）：${current.via} ${current.activityClass} ${current.sinceProcessStartMs}ms" }
                    // 首次观测没有 extras 时稍等片刻，以便回调补充后再上报
                    val thread = Thread({ uploadAfter(sink, if (current.extras == null) ENRICH_WAIT_MS else 0L) }, "block-page-report").apply { isDaemon = true }
                    thread.start()
                }
            }
            /** 补充了信息的观测：重新落盘覆盖同一条记录 */
            BlockPageReportOnce.Outcome.ENRICHED -> {
                val current = once.current()
                if (current != null) sink.persist(current)
            }
            // Ignored hits are neither persisted nor uploaded.
            BlockPageReportOnce.Outcome.IGNORED -> {}
        }
    }

    /** 等待 [waitMs] 后封存观测并上报，异常只记录不上抛 */
    private fun uploadAfter(sink: BlockPageSink, waitMs: Long) {
        try {
            if (waitMs > 0) Thread.sleep(waitMs)
            // A null result from seal skips the upload. Any failure, including the upload timeout,
            // is only logged, and the persisted report stays in place.
            once.seal()?.let { sink.upload(it) }
        } catch (t: Throwable) {
            // 报告已落盘，下次启动补报
            logger.w { "拦截页观测上报忽略异常（已落盘，下次启动补报）: $t" }
        }
    }

    /** 注册拦截页观测；失败不影响启动 */
    fun install(application: Application, koin: Koin) {
        try {
            val sink = KoinSink(koin)
            // The callback is registered before the task scan. A block activity created after this
            // point reaches the callback, while one created earlier can only be found by the scan.
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    try {
                        val name = activity::class.java.name
                        if (isShieldBlockActivity(name)) {
                            val extras = try {
                                // Every key of the intent extras is read into a map. A failure
                                // while reading gives null, which becomes an empty list rather
                                // than null, so callback hits never print n/a.
                                activity.intent?.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
                            } catch (t: Throwable) { null }
                            onHit(sink, BlockPageDetection.CALLBACK, name, filterNumericExtras(extras ?: emptyMap()))
                        }
                    } catch (t: Throwable) {
                        // Exceptions inside the callback are swallowed so that they do not escape
                        // into the activity's creation.
                        logger.w { "拦截页观测（回调）忽略异常: $t" }
                    }
                }
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })

            // 注册前已被拉起的拦截页：从任务栈中查找，无 intent extras
            val name = findBlockActivityInTasks(application)
            if (name != null) {
                // Registration hits carry null extras, which makes the first upload wait
                // ENRICH_WAIT_MS.
                onHit(sink, BlockPageDetection.REGISTRATION, name, null)
            }
        } catch (t: Throwable) {
            logger.w { "拦截页观测安装失败（不影响启动）: $t" }
        }
    }

    /** 通过 Koin 取得依赖，将观测写成崩溃报告落盘与上报 */
    class KoinSink(private val koin: Koin) : BlockPageSink {
        /** 同一 sink 的所有报告共用同一时间戳与 ID，补写时覆盖同一条记录 */
        private val occurredAt: Long by lazy { System.currentTimeMillis() }
        /**
         * Both values are fixed on the first report built and then kept for this sink's lifetime.
         * Each install creates one sink, so all hits from that install share them.
         */
        private val crashId: String by lazy { newCrashId(occurredAt) }

        private fun buildReport(obs: BlockPageObservation): CrashReport {
            val dp = koin.scopeRegistry.rootScope.getOrNull<DeviceProvider>()
            val model = Build.MODEL ?: ""
            val osVersion = Build.VERSION.RELEASE ?: ""
            val sdkInt = Build.VERSION.SDK_INT
            // DeviceProvider is optional. Without it, the app version is empty and the OS version
            // and device model fall back to Build values. A blank hotplug version becomes null.
            val env = BlockPageEnv(
                manufacturer = Build.MANUFACTURER ?: "",
                model = model,
                release = osVersion,
                sdkInt = sdkInt,
                appVersion = dp?.appVersion ?: "",
                osVersion = dp?.osVersion ?: osVersion,
                hotplugVersion = dp?.hotplugVersion?.takeIf { it.isNotBlank() },
                deviceModel = dp?.deviceModel ?: model,
            )
            // copy replaces the pid with the current process id.
            return buildBlockPageReport(obs, env, crashId, occurredAt).copy(pid = Process.myPid())
        }

        override fun persist(observation: BlockPageObservation) {
            try {
                // A repository failure arrives either as a Left result or as an exception, and
                // both are only logged, so persist never throws.
                val repo = koin.scopeRegistry.rootScope.get<CrashReportRepository>()
                repo.savePending(buildReport(observation)).onLeft { err ->
                    logger.w { "拦截页观测落盘失败: $err" }
                }
            } catch (t: Throwable) {
                logger.w { "拦截页观测落盘异常: $t" }
            }
        }

        override fun upload(observation: BlockPageObservation) {
            val repo = koin.scopeRegistry.rootScope.get<CrashReportRepository>()
            val report = buildReport(observation)
            // The report is saved again so that the pending record matches what is uploaded. Its
            // result is not checked, and any exception here propagates to uploadAfter.
            repo.savePending(report)
            // runBlocking holds the upload thread until repo.upload finishes or 10 s pass. At that
            // point withTimeout throws, and uploadAfter logs the exception.
            runBlocking { withTimeout(UPLOAD_TIMEOUT_MS) { repo.upload(report) } }
        }
    }
}
