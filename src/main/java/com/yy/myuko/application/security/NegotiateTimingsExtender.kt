/*
 * Applies the cached remote client config to NegotiateTimings once per run. The work happens on a
 * SupervisorJob scope using the startup IO dispatcher, so doRunning returns without waiting for
 * it. doStopping cancels that scope and clears the field.
 */
package com.yy.myuko.application.security

import com.yy.myuko.api.secure.encryption.NegotiateTimings
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 协商超时 Extender。
 *
 * `doRunning` 中通过 [ClientConfigApi.resolveCachedOrNull] 读取已缓存的远端配置,
 * 传入 [NegotiateTimings.applyRemote];无 [ClientConfigApi] 或读取失败时传入 null。
 *
 * 依赖关系:
 * - DependOn [ClientConfigApi]:resolveCachedOrNull() 查缓存。
 * - DependOn [NegotiateTimings]:applyRemote(config) 应用超时值。
 */
public class NegotiateTimingsExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = s
        s.launch {
            // Without a registered NegotiateTimings the job ends here, applying and logging
            // nothing.
            val timings = koin.scopeRegistry.rootScope.getOrNull<NegotiateTimings>() ?: return@launch

            // 读取缓存中可能已有的远端配置;无 ClientConfigApi 或读取失败均为 null 静默降级。
            val cachedConfig = try {
                koin.scopeRegistry.rootScope.getOrNull<ClientConfigApi>()?.resolveCachedOrNull()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }

            timings.applyRemote(cachedConfig)
            // Logged after applyRemote, so the values shown are the ones in effect after the
            // cached config, or null, was applied.
            log.i {
                "event=negotiate_timings rdic_wait_ms=${timings.rdicWaitMs} direct_timeout_ms=${timings.directTimeoutMs}"
            }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }

    private companion object {
        private val log = logger("NegotiateTimings")
    }
}
