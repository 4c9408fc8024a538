/*
 * Keeps a download "online" flag and a default-network-switch signal in step with Android's
 * default-network callbacks, and forwards every network event to Garlenex through a blocked-aware
 * forwarder. Each callback first reports to Garlenex, then records the network handle, then
 * recomputes online state, because the blocked-for-app status is read back from the forwarder. A
 * foreground probe re-reads the default network on demand and updates local state only when
 * Garlenex accepts the probe. close() unregisters the system callback and the Garlenex resync
 * listener.
 */
package com.yy.myuko.shared.domain.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.yy.myuko.component.ktor.addressing.GarlenexNetworkHook
import com.yy.myuko.component.ktor.addressing.GarlenexNetworkSink
import com.yy.myuko.component.ktor.addressing.GarlenexNetworkStateReporter
import com.yy.myuko.shared.data.diag.DiagNetCallbacks
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the default network is usable for downloads and signals default-network switches,
 * reporting every change to Garlenex as well.
 */
internal class AndroidDownloadNetworkMonitor(context: Context) : DownloadNetworkMonitor {
    private val logger = downloadTraceLogger

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Single sink for all Garlenex reporting; blockedForApp is read back from it, so every online
     * computation depends on what was last reported here.
     */
    private val garlenexNetwork = BlockedAwareGarlenexForwarder(
        GarlenexNetworkStateReporter(GarlenexNetworkHookBridge(GarlenexNetworkHook)),
        { false },
    )
    /**
     * Keeps the returned unregister function so close() can detach the resync listener.
     */
    private val unregisterGarlenexResync = GarlenexNetworkHook.addResyncListener { reason ->
        garlenexNetwork.resync(reason)
    }

    /**
     * register() returns false instead of throwing when the system call fails; failures are only
     * logged.
     */
    private val registration = SafeNetworkCallbackRegistration { phase, thrown ->
        logger.w {
            "下载网络回调${phase}失败，联网状态按「未知 = 可用」处理: $thrown"
        }
    }

    /**
     * Reads blockedForApp through garlenexNetwork, so garlenexNetwork must be declared above this line
     * or construction fails.
     */
    private val mutableOnline = MutableStateFlow(readOnline())
    override val isOnline: StateFlow<Boolean> = mutableOnline.asStateFlow()

    /** Handle of the last seen default network; used only to detect switches. */
    @Volatile
    private var lastDefaultHandle: Long? = connectivityManager.activeNetwork?.networkHandle

    /**
     * One extra buffer slot with DROP_OLDEST means tryEmit never suspends or fails, and switches
     * arriving while a collector is busy collapse into a single pending signal.
     */
    private val switches = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val defaultNetworkSwitches: Flow<Unit> = switches.asSharedFlow()

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Wall-clock time is taken once and handed to the diagnostics recorder.
                val nowMs = System.currentTimeMillis()
                DiagNetCallbacks.onAvailable(network.networkHandle, nowMs)
                // capabilities 可能尚未到达；到达后由 onCapabilitiesChanged 再报一次。
                connectivityManager.getNetworkCapabilities(network)?.let { caps ->
                    reportToGarlenex(network, caps)
                }
                // Garlenex is told about the network before online state is published.
                noteDefaultNetwork(network)
                // Recomputes from the current active network rather than from this callback's
                // network argument.
                publishCurrentState()
                logger.i {
                    "net_cb available handle=${network.networkHandle} online=${mutableOnline.value} " +
                        "blocked=$blockedForApp"
                }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                reportToGarlenex(network, capabilities)
                noteDefaultNetwork(network)
                // Keeps the previous value only so a log line is written on an actual change.
                val prev = mutableOnline.value
                // Uses the capabilities delivered with the callback instead of querying them
                // again.
                mutableOnline.value =
                    downloadNetworkOnline(
                        blockedForApp,
                        hasInternetAccess(capabilities),
                    )
                if (mutableOnline.value != prev) {
                    logger.i {
                        "net_cb capabilities handle=${network.networkHandle} " +
                            "online=${mutableOnline.value} blocked=$blockedForApp"
                    }
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                // The diagnostics recorder receives only the blocked flag, not the handle.
                DiagNetCallbacks.onBlockedStatusChanged(blocked)
                // capabilities 不可得时 hasInternet 传 null（未知）。
                garlenexNetwork.onBlockedStatusChanged(
                    blocked = blocked,
                    hasInternet = connectivityManager.getNetworkCapabilities(network)
                        ?.let(::hasInternetForGarlenex),
                    defaultHandle = network.networkHandle,
                )
                // Runs after Garlenex has been told the new blocked status, so blockedForApp is read
                // afterwards.
                publishCurrentState()
                logger.i {
                    "net_cb blocked=$blocked handle=${network.networkHandle} online=${mutableOnline.value}"
                }
            }

            // Sets offline directly without recomputing; the next onAvailable or capabilities
            // callback recomputes the value.
            override fun onLost(network: Network) {
                val nowMs = System.currentTimeMillis()
                DiagNetCallbacks.onLost(nowMs)
                // Garlenex is told before local state changes, the same order as the other
                // callbacks.
                garlenexNetwork.onNetworkLost(network.networkHandle)
                mutableOnline.value = false
                logger.i { "net_cb lost handle=${network.networkHandle}" }
            }
        }

    private val blockedForApp: Boolean
        get() = garlenexNetwork.blockedForApp

    /**
     * Runs after every property initializer above, so callback and registration already exist when
     * registration happens.
     */
    init {
        // No default network at start: tell Garlenex right away.
        if (connectivityManager.activeNetwork == null) {
            garlenexNetwork.onNoDefaultNetwork()
        }

        // If the callback cannot be registered, the network state is treated as online.
        val registered =
            registration.register {
                connectivityManager.registerDefaultNetworkCallback(callback)
            }
        // With no callback registered, the flag stays true until a foreground probe that Garlenex
        // reports as sent recomputes it.
        if (!registered) {
            mutableOnline.value = true
        }
    }

    /**
     * Emits on [switches] when the default network handle differs from the last one seen
     * ([lastDefaultHandle]).
     */
    private fun noteDefaultNetwork(network: Network) {
        val handle = network.networkHandle
        val last = lastDefaultHandle
        // A null last handle counts as a switch, so the first network seen always emits. Example:
        // last 100 and handle 100 emit nothing; handle 101 stores 101 and emits once.
        if (last == null || last != handle) {
            lastDefaultHandle = handle
            switches.tryEmit(Unit)
        }
    }

    /** Re-reads the current default network and re-reports it to Garlenex. */
    override fun onAppForeground() {
        probeDefaultNetwork("fg")
    }

    /**
     * Any exception is caught and only logged. Local state and the switch signal are updated only
     * when Garlenex reports the probe as sent.
     */
    private fun probeDefaultNetwork(reason: String) {
        // Early returns inside runCatching produce short summary strings instead of state changes;
        // an exception turns into its class name.
        val summary =
            runCatching {
                val network = connectivityManager.activeNetwork
                    ?: return@runCatching "no_default"
                val caps = connectivityManager.getNetworkCapabilities(network)
                    ?: return@runCatching "no_caps"
                // A missing NetworkInfo compares unequal to BLOCKED, so the probe reports not
                // blocked.
                val blocked =
                    connectivityManager.getNetworkInfo(network)?.detailedState ==
                        NetworkInfo.DetailedState.BLOCKED
                val sent =
                    garlenexNetwork.onForegroundProbe(
                        hasInternet = hasInternetForGarlenex(caps),
                        blocked = blocked,
                        defaultHandle = network.networkHandle,
                    )
                // If Garlenex reports the probe as not sent, the handle and the online flag stay
                // as they were.
                if (sent) {
                    noteDefaultNetwork(network)
                    publishCurrentState()
                }
                "handle=${network.networkHandle} blocked=$blocked sent=$sent online=${mutableOnline.value}"
            }.getOrElse { "error=${it::class.simpleName}" }
        logger.i { "net_fg probe reason=$reason $summary" }
    }

    private fun publishCurrentState() {
        mutableOnline.value = readOnline()
    }

    /**
     * Checks in order: blocked for the app, then no active network, then no capabilities; each
     * gives false.
     */
    private fun readOnline(): Boolean {
        if (blockedForApp) {
            return false
        }
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return downloadNetworkOnline(blockedForApp, hasInternetAccess(caps))
    }

    private fun reportToGarlenex(network: Network, capabilities: NetworkCapabilities) {
        garlenexNetwork.onDefaultNetwork(
            hasInternet = hasInternetForGarlenex(capabilities),
            defaultHandle = network.networkHandle,
        )
    }

    private val unregisterDebugNetSim: () -> Unit = {}

    /**
     * The system callback is removed first, so no further events reach the forwarder while the
     * rest is torn down.
     */
    override fun close() {
        registration.unregister {
            connectivityManager.unregisterNetworkCallback(callback)
        }
        unregisterGarlenexResync()
        unregisterDebugNetSim()
    }
}

/** Adapter passing the hook's network events to [GarlenexNetworkStateReporter]. */
private class GarlenexNetworkHookBridge(
    private val hook: GarlenexNetworkHook,
) : GarlenexNetworkSink {
    /**
     * A switch and a plain availability both report connected; only the reason string differs.
     */
    override fun onNetworkAvailable(networkChanged: Boolean, handle: Long) =
        hook.notifyNetworkChanged(true, handle, if (networkChanged) "switch" else "available")

    override fun onNetworkLost(handle: Long) = hook.notifyNetworkChanged(false, handle, "lost")

    /**
     * Any other change is reported as connected, with the caller's reason passed through
     * unchanged.
     */
    override fun onNetworkChanged(handle: Long, reason: String) = hook.notifyNetworkChanged(true, handle, reason)
}
