package com.yy.myuko.component.ktor.addressing.rdic

import com.yy.myuko.component.ktor.addressing.isGarlenexLoaded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The RDIC channel of the process: one request queue and pending table, written by the native
 * core's local-socket links when libgarlenex is loaded, otherwise by HTTP links to [baseUrl]
 * (`ktor.client.request.url`). [start] launches the transport; the module binds the invoker as
 * [RdicInvoker] and [SemanticInvoker].
 */
class RdicChannel(private val baseUrl: String, timeoutMs: Long = 15_000L) {
    private val requests = RequestBus()
    private val pending = PendingTable()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val worker: RdicTransportWorker =
        if (isGarlenexLoaded()) AndroidRdicTransportWorker(requests, ResponseBus(), pending)
        else HttpRdicTransportWorker(requests, ResponseBus(), pending, baseUrl)

    val invoker: RdicInvoker = RdicInvoker(
        requests,
        pending,
        timeoutMs,
        firstScreenGate = RdicFirstScreenGate.process,
        coreReadiness = RdicCoreReadiness.process,
        highPriorityOps = RDIC_HIGH_PRIORITY_OPS,
        lowPriorityOps = RDIC_LOW_PRIORITY_OPS,
        playStartWindow = RdicPlayStartWindow.process,
        circuitBreaker = RdicHostCircuitBreaker(),
        l4Retry = RdicL4RetryPolicy(),
    ).also { it.forceReconnect = { worker.requestReconnect() } }

    val module: Module = module {
        single { invoker } bind SemanticInvoker::class
    }

    fun start() {
        worker.start(scope)
    }

    fun stop() {
        scope.cancel()
    }
}
