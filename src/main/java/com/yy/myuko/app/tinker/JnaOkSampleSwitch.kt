/*
 * Syncs the Ok sampling percentage once per start call: a named daemon thread blocks on the client
 * config fetch and passes the result to applyJnaOkSampleRemote, so later readJnaOkSamplePct calls
 * see the remote value. Any exception is caught and logged by class name only.
 */
package com.yy.myuko.app.tinker

import android.app.Application
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/**
 * JnaDispatchOk 采样档的远端开关：在后台守护线程拉取 `diag.jna_dispatch_ok.sample_pct`，写本地快照。
 * 失败只记日志。
 */
object JnaOkSampleSwitch {
    private val log = logger("JnaOkSample")
    private const val READ_TIMEOUT_MS = 10_000L

    /** 拉取远端配置并写本地快照；内部 runBlocking，勿在主线程调用。 */
    private fun sync(app: Application, koin: Koin) {
        // Without a registered ClientConfigApi the sync is skipped silently.
        val clientConfigApi = koin.scopeRegistry.rootScope.getOrNull<ClientConfigApi>() ?: return
        val configs = runBlocking { clientConfigApi.fetchConfig() }
        val wrote = applyJnaOkSampleRemote(app.filesDir, configs)
        // Logs at most eight characters of the trimmed remote value.
        log.i { "jna ok sample remote=${configs?.get(JNA_OK_SAMPLE_PCT_KEY)?.trim()?.take(8) ?: "absent"} wrote=$wrote" }
    }

    fun start(app: Application, koin: Koin) {
        // Each call starts a new thread, and the daemon flag keeps it from holding the process
        // open.
        Thread({
            runCatching { sync(app, koin) }
                .onFailure { log.w { "jna ok sample sync failed ${it::class.simpleName}" } }
        }, "jna-ok-sample").apply { isDaemon = true }.start()
    }
}
