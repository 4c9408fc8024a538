/*
 * Probes the Ktor engine and main-dispatcher services through the app class loader and reports
 * only when at least one probe fails. checkInBackground starts a thread that runs check. check
 * first probes both services, then stops early if both are ok. Otherwise it gathers APK and split
 * facts, the Tinker return code from the intent, and the class loader chain. It then logs the
 * message and records it together with the failed service names.
 */
package com.yy.myuko.app.tinker

import android.app.Application
import android.content.Intent
import android.os.Build
import com.tencent.tinker.loader.shareutil.ShareIntentUtil
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals
import com.yy.myuko.core.platform.logger
import java.util.Collections

/**
 * 主进程启动时自检 ServiceLoader 查找链路是否就绪，失败时记录到 CrashPipelineEvents。
 * 后台线程执行，不阻塞启动。
 */
object BootServiceDiag {
    private val logger = logger("BootServiceDiag")

    fun checkInBackground(app: Application, intent: Intent?) {
        runCatching {
            // The lambda is inline, so this return exits checkInBackground; other processes start
            // no thread.
            if (!ShareTinkerInternals.isInMainProcess(app)) return
            // The inner runCatching stops exceptions from check from reaching the thread's
            // uncaught-exception handler.
            Thread({ runCatching { check(app, intent) } }, "boot-service-diag").start()
        }
    }

    private fun check(app: Application, intent: Intent?) {
        val cl = app.classLoader
        // Reads every matching resource the loader can see as UTF-8 text, one list entry per file.
        val readServiceFiles: (String) -> List<String> = { path ->
            Collections.list(cl.getResources(path)).map { it.openStream().use { s -> s.readBytes().decodeToString() } }
        }
        // initialize=false checks that the class can be found without running its static
        // initializers.
        val loadClass: (String) -> Unit = { name -> Class.forName(name, false, cl) }
        val probes = listOf(
            probeService(KTOR_ENGINE_SERVICE, readServiceFiles, loadClass),
            probeMainDispatcher(readServiceFiles, loadClass),
        )
        // When all probes are ok, no APK facts are read and nothing is logged or recorded.
        if (probes.all { it.ok }) return
        val ai = app.applicationInfo
        val apk = ApkFacts.of(ai.sourceDir)
        val splits = ai.splitSourceDirs.orEmpty().map { ApkFacts.of(it) }
        // 取值失败时 tinkerCode 记为 null，不影响诊断上报
        @Suppress("SwallowedException")
        val tinkerCode = runCatching { intent?.let { ShareIntentUtil.getIntentReturnCode(it) } }.getOrNull()
        val chain = classLoaderChain(cl)
        // ApplicationInfo.splitNames exists only from API 26, so older devices report no names.
        val splitNames = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ai.splitNames.orEmpty().toList()
        } else {
            emptyList()
        }
        val msg = bootServiceDiagMessage(
            probes = probes,
            classLoaderChain = chain,
            apk = apk,
            splits = splits,
            splitNames = splitNames,
            tinkerCode = tinkerCode,
        )
        logger.w { "启动服务查找失败：$msg" }
        // If both probes fail, the names are joined as "<ktor service>+<dispatcher service>".
        CrashPipelineEvents.recordBootServiceMissing(
            app,
            probes.filter { !it.ok }.joinToString("+") { it.service },
            msg,
        )
    }

    /**
     * Walks parent loaders until the parent is null, keeping at most 6 loaders, each rendered to
     * at most 600 characters.
     */
    private fun classLoaderChain(loader: ClassLoader): List<String> =
        generateSequence(loader) { it.parent }.take(6).map { it.toString().take(600) }.toList()
}
