/*
 * Android transport worker that delegates all work to an RdicLinkPool whose links each open a
 * local socket. A StartupConnectGrace tracks startup connection state. When the transport
 * reconnects after an outage, it marks the connect state and requests a business resync. start
 * launches the pool in the caller's scope, and requestReconnect forwards to it.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import android.util.Log
import com.yy.myuko.component.ktor.addressing.GarlenexLocalSocket
import com.yy.myuko.component.ktor.addressing.GarlenexNetworkHook
import com.yy.myuko.component.ktor.addressing.isGarlenexLoaded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/** Android 实现：通过 LocalSocket 连接 RDIC 端点。 */
internal class AndroidRdicTransportWorker(
    private val requestBus: RequestBus,
    private val responseBus: ResponseBus,
    private val pending: PendingTable,
) : RdicTransportWorker {
    /**
     * Times come from System.nanoTime divided by 1,000,000, so they are monotonic milliseconds
     * that wall-clock changes do not shift.
     */
    private val startupGrace: StartupConnectGrace = StartupConnectGrace(
        currentTimeMs = { System.nanoTime() / 1_000_000L },
        isStartupConnectPending = RdicStartupConnectState::isStartupConnectPending,
        onTransportReconnected = {
            RdicTransportConnectState.markConnectedAfterOutage()
            GarlenexNetworkHook.requestResync("transport_reconnect")
        },
        publishWaitDeadline = RdicTransportConnectState::publishWaitDeadline,
    )

    /**
     * Links open on Dispatchers.IO with the same millisecond clock, and the first-connect log
     * writes links=5 as fixed text rather than a value read from the pool.
     */
    private val pool = RdicLinkPool(
        requestBus = requestBus,
        responseBus = responseBus,
        pending = pending,
        startupGrace = startupGrace,
        ::isGarlenexLoaded,
        { bytes, linkIndex -> openLink(bytes, linkIndex) },
        Dispatchers.IO,
        { System.nanoTime() / 1_000_000L },
        onFirstConnect = { waitMs, endpoint ->
            Log.i("StartupExtender", "rdic_transport_first_connect wait_ms=$waitMs endpoint=$endpoint links=5")
        },
        foreground = RdicAppVisibility.foreground,
    )

    /**
     * Every link connects through GarlenexLocalSocket.connect(0), whatever its index, and carries
     * the given bytes.
     */
    private fun openLink(bytes: ByteArray, linkIndex: Int): RdicLink =
        LocalSocketRdicLink(GarlenexLocalSocket.connect(0), bytes)

    override fun requestReconnect() {
        pool.requestReconnect()
    }

    override fun start(scope: CoroutineScope): Job = pool.start(scope)
}
