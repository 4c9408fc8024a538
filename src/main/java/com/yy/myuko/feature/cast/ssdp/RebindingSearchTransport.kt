/*
 * Wraps a search transport so that when its message stream ends or fails, the transport is closed
 * and marked interrupted, and the next search request rebuilds it through rebind before sending.
 * One state flow is shared by messages, sendSearchRequest and close, and holds Bound, Interrupted
 * or Closed. messages waits for any state other than Interrupted, then resumes collecting from the
 * new transport or stops on Closed. compareAndSet guards each transition, so a concurrent close
 * wins over interruption and over rebinding.
 */
package com.yy.myuko.feature.cast.ssdp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * 主动搜索 transport 的包装：接收被中断后，在下次搜索前按需重建 socket。
 */
internal class RebindingSearchTransport(
    initial: SsdpSearchTransport,
    private val rebind: suspend () -> SsdpSearchTransport,
) : SsdpSearchTransport {
    private val state = MutableStateFlow<ActiveTransportState>(ActiveTransportState.Bound(initial))

    override fun messages(): Flow<String> = flow {
        // While Interrupted this waits; a Closed state ends the flow without emitting anything.
        var current = state.first { it !is ActiveTransportState.Interrupted } as? ActiveTransportState.Bound ?: return@flow
        while (true) {
            current.transport.messages()
                .catch { error ->
                    if (error is CancellationException) throw error
                    // Non-cancellation failures are logged and swallowed, so a failed stream is
                    // handled the same way as one that simply completed.
                    discoveryLogger.w { "SSDP 主动搜索接收异常中止: reason=${safeTypeName(error)}" }
                }
                .collect { emit(it) }
            // Succeeds only if the state is still this exact Bound; if close already set Closed,
            // the transport was closed there and is not closed again.
            if (state.compareAndSet(current, ActiveTransportState.Interrupted)) {
                discoveryLogger.w { "SSDP 主动搜索接收被中断，将在下次搜索前重建 socket" }
                current.transport.close()
            }
            // Suspends until sendSearchRequest rebinds (Bound) or close runs (Closed, which breaks
            // the loop).
            current = state.first { it !is ActiveTransportState.Interrupted } as? ActiveTransportState.Bound ?: break
        }
    }

    override suspend fun sendSearchRequest(searchTarget: String, mx: Int) {
        val transport = when (val current = state.value) {
            is ActiveTransportState.Bound -> current.transport
            // If rebuilding fails or close races in, the request is dropped silently.
            ActiveTransportState.Interrupted -> rebindOrNull() ?: return
            ActiveTransportState.Closed -> return
        }
        transport.sendSearchRequest(searchTarget, mx)
    }

    override fun close() {
        // Interrupted needs no close here, because messages already closed that transport.
        val previous = state.getAndUpdate { ActiveTransportState.Closed }
        (previous as? ActiveTransportState.Bound)?.transport?.close()
    }

    private suspend fun rebindOrNull(): SsdpSearchTransport? {
        val replacement = try {
            rebind()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            discoveryLogger.w { "SSDP 主动搜索 socket 重建失败: reason=${safeTypeName(error)}" }
            return null
        }
        // Publishes the replacement only if the state is still Interrupted; if close ran
        // meanwhile, the new transport is closed and null returned.
        if (state.compareAndSet(ActiveTransportState.Interrupted, ActiveTransportState.Bound(replacement))) {
            return replacement
        }
        replacement.close()
        return null
    }
}
