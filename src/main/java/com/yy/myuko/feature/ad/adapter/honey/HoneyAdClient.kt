/*
 * Serves Honey reward sessions behind the AdClient facade. initialize builds the SDK port through
 * sdkFactory and stores it. After that, preload and createReward validate the request, check
 * readiness and create HoneyFullscreenAdSessions from that SDK. The SDK, the preloaded entries by
 * PreloadKey, the active sessions and the flag for accepting new sessions all live in one
 * ClientResources value, which is replaced with a copy under lock. A ready preload moves into the
 * active set when createReward asks for its placement. Sessions remove themselves from that set
 * when destroyed.
 */
package com.yy.myuko.feature.ad.adapter.honey

import android.content.Context
import com.yy.myuko.feature.ad.facade.AdCapabilityMatrix
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdClientConfig
import com.yy.myuko.feature.ad.facade.AdClientLifecycle
import com.yy.myuko.feature.ad.facade.AdClientState
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdFeature
import com.yy.myuko.feature.ad.facade.AdRequestValidator
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdSessionState
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.feature.ad.facade.RewardAdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * [AdClient] over the Honey host's ads (inside the honeypot host). Only reward ads are made;
 * preloaded ads wait per [PreloadKey] until a session takes them. The SDK is created on
 * [initialize] with the host at [providerAuthority] (the default authorities when null).
 */
internal class HoneyAdClient(
    private val context: Context,
    private val providerAuthority: String?,
    private val sdkFactory: (Context, String, String?) -> HoneySdkPort = ::createHoneySdkPort,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : AdClient {
    private val lifecycle = AdClientLifecycle(scope)
    private val lock = Any()
    /**
     * Every read and replacement happens under lock. Writers build a new value with copy and the
     * map and set + and - operators, so a value already taken out, as in shutdown, is not changed
     * by later writes.
     */
    private var resources = ClientResources()

    override val state: StateFlow<AdClientState> get() = lifecycle.state
    /**
     * Computed once, at construction. On a non-Android platform, or if the platform check throws,
     * the matrix declares no capability at all.
     */
    override val capabilities: AdCapabilityMatrix =
        HoneyAdCapabilities.honeyCapabilities(HoneyAdCapabilities.isHoneyAndroidPlatform())

    /**
     * If sdkFactory throws, the exception becomes a failed Result and no SDK is stored.
     */
    override suspend fun initialize(config: AdClientConfig): Result<Unit> =
        lifecycle.initialize(config) {
            runCatching {
                val sdk = sdkFactory(context, config.appId, providerAuthority)
                synchronized(lock) { resources = resources.copy(sdk = sdk) }
            }
        }

    override fun isPreloaded(type: AdType, placementId: String): Boolean = synchronized(lock) {
        // Only a preload whose session has reached Ready counts. One that is still loading, has
        // failed or is missing gives false.
        resources.preloaded[PreloadKey(type, placementId)]?.session?.state?.value == AdSessionState.Ready
    }

    override suspend fun clearPreloaded(type: AdType, placementId: String): AdResult<Unit> {
        val key = PreloadKey(type, placementId)
        // The entry is removed under lock but destroyed outside it, because destroy is a suspend
        // call and cannot be made inside synchronized. An absent key counts as success.
        val entry = synchronized(lock) {
            resources.preloaded[key]?.also { resources = resources.copy(preloaded = resources.preloaded - key) }
        } ?: return AdResult.Success(Unit)
        return entry.session.destroy()
    }

    override fun preload(request: RewardAdRequest): AdResult<Unit> {
        // The checks run in this order: request validation, the Reward Preload capability, then
        // lifecycle readiness. The first failure is returned.
        AdRequestValidator.validate(request, capabilities).onFailure { return it }
        capabilities.require(AdType.Reward, AdFeature.Preload).onFailure { return it }
        lifecycle.requireReady().onFailure { return it }
        val key = PreloadKey(AdType.Reward, request.placementId)
        // An existing entry that is Loading or Ready returns Success and starts no new load. A
        // Failed entry is swapped for a new session, and the old one is destroyed.
        val (session, replaced) = synchronized(lock) {
            if (!resources.acceptingSessions) return AdResult.Failure(AdError.ClientShutdown)
            val existing = resources.preloaded[key]
            // A preload that is loading or ready stays; a failed one is replaced.
            if (existing != null && existing.session.state.value !is AdSessionState.Failed) return AdResult.Success(Unit)
            val sdk = resources.sdk ?: return AdResult.Failure(AdError.ClientNotReady(state.value))
            val created = newSession(sdk, request)
            resources = resources.copy(preloaded = resources.preloaded + (key to PreloadEntry(key, created)))
            created to existing
        }
        // The replaced session is destroyed on scope because this function does not suspend.
        replaced?.let { old -> scope.launch { old.session.destroy() } }
        // load runs outside the lock. Its result says only whether loading started; the outcome
        // arrives later through the session's events.
        return session.load()
    }

    /**
     * Unlike preload, this does not check the Preload capability.
     */
    override fun createReward(request: RewardAdRequest): AdResult<FullscreenAdSession> {
        AdRequestValidator.validate(request, capabilities).onFailure { return it }
        lifecycle.requireReady().onFailure { return it }
        val key = PreloadKey(AdType.Reward, request.placementId)
        synchronized(lock) {
            if (!resources.acceptingSessions) return AdResult.Failure(AdError.ClientShutdown)
            // A ready preloaded ad is handed over; any other preload stays where it is.
            val preloaded = resources.preloaded[key]?.takeIf { it.session.state.value == AdSessionState.Ready }
            if (preloaded != null) {
                resources = resources.copy(
                    preloaded = resources.preloaded - key,
                    activeSessions = resources.activeSessions + preloaded.session,
                )
                return AdResult.Success(preloaded.session)
            }
            val sdk = resources.sdk ?: return AdResult.Failure(AdError.ClientNotReady(state.value))
            val session = newSession(sdk, request)
            // Active sessions are tracked so shutdown can destroy them. Each one leaves the set
            // through its onDestroyed callback.
            resources = resources.copy(activeSessions = resources.activeSessions + session)
            return AdResult.Success(session)
        }
    }

    override suspend fun shutdown() {
        lifecycle.shutdown {
            // Resources are first swapped for an empty, non-accepting value, so preload and
            // createReward calls made after this point fail with ClientShutdown. Everything the
            // old value held is then destroyed outside the lock, and the SDK is closed last.
            val released = synchronized(lock) {
                val current = resources
                resources = ClientResources(acceptingSessions = false)
                current
            }
            (released.activeSessions + released.preloaded.values.map { it.session }).forEach { it.destroy() }
            released.sdk?.close()
        }
    }

    private fun newSession(sdk: HoneySdkPort, request: RewardAdRequest): HoneyFullscreenAdSession {
        val ad = sdk.createRewardAd(
            HoneyRewardPortRequest(
                placementId = request.placementId,
                userId = request.userId,
                options = request.options.toHoneyOptions(),
            ),
        )
        // The callback removes the session from activeSessions. For a preloaded session that never
        // joined that set, it changes nothing.
        return HoneyFullscreenAdSession(ad, request.placementId, scope) { destroyed ->
            synchronized(lock) {
                resources = resources.copy(activeSessions = resources.activeSessions - destroyed)
            }
        }
    }

    /**
     * The block returns Nothing, so callers pass `return it` and leave the enclosing function with
     * the failure. Being inline makes that non-local return legal.
     */
    private inline fun AdResult<Unit>.onFailure(block: (AdResult.Failure) -> Nothing) {
        if (this is AdResult.Failure) block(this)
    }
}
