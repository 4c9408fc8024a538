package com.yy.myuko.shared.data.advertising

import android.content.Context
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.adapter.advertising.AdPagePresence
import com.yy.myuko.feature.ad.adapter.advertising.AdPagePresenceProbe
import com.yy.myuko.feature.ad.facade.AdCapabilityMatrix
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdClientConfig
import com.yy.myuko.feature.ad.facade.AdClientState
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.feature.ad.facade.RewardAdRequest
import com.yy.myuko.shared.data.ad.honey.HoneyAdEnvironmentStatus
import com.yy.myuko.shared.data.ad.honey.detectHoneyAdEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private val adBackendLogger = logger("AdRouting")

/** The ad backend a process uses: the Honey host's ads or the ToBid (Advertising) SDK. */
enum class AdBackend { Honey, ToBid }

/** Picks the ad backend of this process. */
fun interface AdBackendSelector {
    fun select(): AdBackend
}

/** Honey inside the honeypot host, ToBid otherwise (also when detection fails). */
class HoneypotAwareAdBackendSelector(private val context: Context) : AdBackendSelector {
    override fun select(): AdBackend =
        when (val status = detectHoneyAdEnvironment(context)) {
            HoneyAdEnvironmentStatus.Honeypot -> AdBackend.Honey
            HoneyAdEnvironmentStatus.Regular -> AdBackend.ToBid
            is HoneyAdEnvironmentStatus.DetectionFailed -> {
                adBackendLogger.w { "honeypot detection failed, reason=${status.reason}, backend=ToBid" }
                AdBackend.ToBid
            }
        }
}

/** The backend chosen for the whole process: asked of [selector] once, on first read. */
class ProcessAdBackendSelection(private val selector: AdBackendSelector) {
    val backend: AdBackend by lazy {
        selector.select().also { adBackendLogger.i { "ad backend selected, backend=$it" } }
    }
}

/** Builds the app's [AdClient]. */
fun interface AdClientFactory {
    fun create(): AdClient
}

/**
 * [AdClient] that runs on the backend of [selection]; the backend's client is built by [create]
 * on first use.
 */
class RuntimeRoutingAdClient(
    private val selection: ProcessAdBackendSelection,
    private val create: (AdBackend) -> AdClient,
) : AdClient {
    private val delegate: AdClient by lazy { create(selection.backend) }

    override val state: StateFlow<AdClientState> get() = delegate.state
    override val capabilities: AdCapabilityMatrix get() = delegate.capabilities

    override suspend fun initialize(config: AdClientConfig): Result<Unit> = delegate.initialize(config)

    override fun isPreloaded(type: AdType, placementId: String): Boolean = delegate.isPreloaded(type, placementId)

    override suspend fun clearPreloaded(type: AdType, placementId: String): AdResult<Unit> =
        delegate.clearPreloaded(type, placementId)

    override fun preload(request: RewardAdRequest): AdResult<Unit> = delegate.preload(request)

    override fun createReward(request: RewardAdRequest): AdResult<FullscreenAdSession> = delegate.createReward(request)

    override suspend fun shutdown() = delegate.shutdown()
}

/** The app's [AdClient], made and shut down by its [AdClientOwner]. */
class OwnedAdClient internal constructor(
    private val client: AdClient,
    private val owner: AdClientOwner,
) : AdClient by client {
    /** Shuts the client down once, through its owner. */
    override suspend fun shutdown() = owner.shutdown()
}

/**
 * Owns the one [OwnedAdClient] of the Koin graph: [create] makes it (once), [requestShutdown]
 * (on close of the graph) shuts it down in the background, [shutdown] waits for it; the client is
 * shut down at most once.
 */
class AdClientOwner {
    private val lock = Any()
    private var owned: OwnedAdClient? = null
    private var client: AdClient? = null
    private var shutdownStarted = false
    private val shutdownScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun create(factory: AdClientFactory): OwnedAdClient = synchronized(lock) {
        owned ?: OwnedAdClient(factory.create().also { client = it }, this).also { owned = it }
    }

    fun requestShutdown() {
        shutdownScope.launch { shutdown() }
    }

    suspend fun shutdown() {
        val target = synchronized(lock) {
            if (shutdownStarted) return
            shutdownStarted = true
            client
        } ?: return
        runCatching { target.shutdown() }
            .onFailure { adBackendLogger.w(it) { "ad client shutdown failed" } }
    }
}

/**
 * [AdPagePresenceProbe] that looks its probe up through [resolve] on each read; with none it
 * answers [AdPagePresence.Indeterminate] and no source name.
 */
internal class DeferredAdPagePresenceProbe(
    private val resolve: () -> AdPagePresenceProbe?,
) : AdPagePresenceProbe {
    override fun current(): AdPagePresence = resolve()?.current() ?: AdPagePresence.Indeterminate

    override fun sourceName(): String? = resolve()?.sourceName()
}
