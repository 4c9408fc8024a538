package com.yy.myuko.shared.data.diag

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Runs diagnostics in the app: starts the [reporter] once the boot checks are done, keeps its
 * [DiagConfig] from the remote client config, and answers pull orders while the app is visible
 * and online.
 */
class DiagController(
    private val reporter: DiagReporter,
    /** The remote client config table; null when it could not be had. */
    private val configSource: suspend () -> Map<String, String>?,
    private val identity: suspend () -> DiagIdentity,
    private val now: () -> Long = System::currentTimeMillis,
    private val pollIntervalMs: Long = 10 * 60_000L,
) {
    /** Waits (bounded) for the boot checks, starts the reporter, applies the remote config and reports the boot finding. */
    suspend fun startUp() {
        withContext(Dispatchers.IO) { DiagHub.bootChecksGate() }
        reporter.start()
        refreshConfig()
        reporter.reportBootFinding()
    }

    /** Parses the remote config into the reporter's [DiagConfig]; the boot part is kept for the next start. */
    suspend fun refreshConfig() {
        val configs = configSource() ?: return
        val id = runCatching { identity() }.getOrNull()
        val config = DiagConfig.parse(
            configs = configs,
            deviceKey = id?.deviceId,
            userKey = id?.userId,
            defaultSample = 1.0,
            nowMs = now(),
            boot = DiagHub.bootConfig,
        )
        reporter.config = config
        runCatching { DiagHub.bootStore?.save(config.toBoot()) }
    }

    /** While [visible] and [online] (each taken as true when null), polls for pull orders every [pollIntervalMs]. */
    suspend fun watch(visible: StateFlow<Boolean>?, online: StateFlow<Boolean>?) {
        combine(visible ?: MutableStateFlow(true), online ?: MutableStateFlow(true)) { v, o -> v && o }
            .distinctUntilChanged()
            .collectLatest { active ->
                while (active) {
                    runCatching {
                        refreshConfig()
                        reporter.checkPull()
                    }
                    delay(pollIntervalMs)
                }
            }
    }
}
