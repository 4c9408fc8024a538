/*
 * Implements the AdClient facade on top of an AdvertisingPort. Initialization and shutdown run
 * through AdClientLifecycle. Preload and clear requests pass through a lease registry keyed by ad
 * type and placement. Fullscreen creation acquires a lease, asks the port for a session, wraps it
 * in an adapter session and records it in a session registry. Most operations first check that the
 * lifecycle is ready and the platform is supported, so initialize must succeed before they work.
 * Shutdown stops new preloads and sessions, destroys the registered sessions, clears every lease
 * and then cancels the scope.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import android.content.Context

import com.yy.myuko.feature.ad.facade.AdCapabilityMatrix
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdClientConfig
import com.yy.myuko.feature.ad.facade.AdClientLifecycle
import com.yy.myuko.feature.ad.facade.AdClientState
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdException
import com.yy.myuko.feature.ad.facade.AdFeature
import com.yy.myuko.feature.ad.facade.AdRequestValidator
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdSession
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.feature.ad.facade.InterstitialAdRequest
import com.yy.myuko.feature.ad.facade.RewardAdRequest
import com.yy.myuko.feature.ad.facade.SplashAdRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

public class AdvertisingAdClient(
    private val port: AdvertisingPort,
    private val scope: CoroutineScope,
    private val adPagePresenceProbe: AdPagePresenceProbe,
) : AdClient {
    /**
     * Source of the exposed state flow; requireReady on it gates every operation below.
     */
    private val lifecycle = AdClientLifecycle(scope)
    private val sessions = AdvertisingSessionRegistry()
    /**
     * getOrThrow turns a failed port Result into a thrown exception, so the registry sees backend
     * clear failures as exceptions.
     */
    private val leases = AdvertisingLeaseRegistry(
        clearBackend = { key -> port.clearPreloaded(key).getOrThrow() },
        clearAllBackend = { port.clearAllPreloaded().getOrThrow() },
    )
    public override val state: StateFlow<AdClientState> = lifecycle.state
    /**
     * Chosen once at construction; every preload and validation check below consults this matrix.
     */
    public override val capabilities: AdCapabilityMatrix =
        if (port.isPlatformSupported) advertisingAndroidCapabilities else AdCapabilityMatrix.Empty

    /**
     * Builds the production port and a client-owned scope. The SupervisorJob keeps one failing
     * child from cancelling its siblings, and shutdown cancels this scope.
     */
    public constructor(
        context: Context,
        adPagePresenceProbe: AdPagePresenceProbe,
    ) : this(
        port = ProductionAdvertisingPort(context),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        adPagePresenceProbe = adPagePresenceProbe,
    )

    public override suspend fun initialize(config: AdClientConfig): Result<Unit> =
        lifecycle.initialize(config) {
            toBidDebugLogger.d {
                "facade initialize start, appId=${config.appId}, " +
                    "personalized=${config.privacy.personalizedAdvertisingEnabled}, " +
                    "canUseLocation=${config.privacy.canUseLocation}, " +
                    "canUseSpaceSize=${config.privacy.canUseSpaceSize}, " +
                    "canUseSensor=${config.privacy.canUseSensor}, " +
                    "canUseSimOperator=${config.privacy.canUseSimOperator}"
            }
            // A port failure becomes AdError.Initialization. The port's code and message are kept
            // when the exception is an AdvertisingPortException; otherwise only the message is
            // kept, and a null message becomes empty.
            port.initialize(config.toAdvertisingPortConfig()).fold(
                onSuccess = {
                    toBidDebugLogger.d { "facade initialize success, appId=${config.appId}" }
                    Result.success(Unit)
                },
                onFailure = { exception ->
                    val error = if (exception is AdvertisingPortException) {
                        AdError.Initialization(
                            code = exception.portError.code,
                            message = exception.portError.message,
                        )
                    } else {
                        AdError.Initialization(message = exception.message.orEmpty())
                    }

                    toBidDebugLogger.d { "facade initialize failed, code=${error.code}, message=${error.description}" }

                    Result.failure(AdException(error))
                },
            )
        }

    public override fun isPreloaded(type: AdType, placementId: String): Boolean {
        // Answers false instead of an error when the client is not ready, the platform is
        // unsupported, Preload is not supported or the placement is blank; a failed port query
        // also yields false through getOrDefault.
        if (lifecycle.requireReady() is AdResult.Failure || !port.isPlatformSupported ||
            !capabilities.supports(type, AdFeature.Preload) ||
            placementId.isBlank()
        ) {
            return false
        }

        return port.isPreloaded(AdvertisingLeaseKey(type, placementId)).getOrDefault(false)
    }

    /**
     * Checks run in this order: readiness and platform, then blank placement, then Preload
     * capability, then the lease registry clear that drives clearBackend.
     */
    public override suspend fun clearPreloaded(type: AdType, placementId: String): AdResult<Unit> {
        requireClientAndPlatform(type)?.let { return AdResult.Failure(it) }
        if (placementId.isBlank()) {
            return AdResult.Failure(AdError.InvalidPlacement(placementId))
        }
        capabilities.require(type, AdFeature.Preload)
            .let { required -> if (required is AdResult.Failure) return required }
        return leases.clear(AdvertisingLeaseKey(type, placementId))
    }

    public override fun preload(request: RewardAdRequest): AdResult<Unit> =
        preload(request, AdType.Reward, request.toAdvertisingRequest())

    /**
     * adRequest is typed Any so one body can dispatch to the overloaded validate functions; any
     * other request type yields Unsupported.
     */
    private fun preload(
        adRequest: Any,
        type: AdType,
        request: AdvertisingPortRequest,
    ): AdResult<Unit> {
        val error = when (adRequest) {
            is RewardAdRequest -> validate(adRequest, type)
            is InterstitialAdRequest -> validate(adRequest, type)
            is SplashAdRequest -> validate(adRequest, type)
            else -> AdError.Unsupported(type)
        }
        error?.let { return AdResult.Failure(it) }

        capabilities.require(type, AdFeature.Preload).let { required ->
            if (required is AdResult.Failure) return required
        }

        // beginPreload refuses the key, for example while it is being cleared or after shutdown
        // has stopped preloads. Readiness is rechecked so a shutting-down client reports its
        // lifecycle error; otherwise the caller gets a Load error about the cleanup in progress.
        if (!leases.beginPreload(request.leaseKey)) {
            return AdResult.Failure(
                requireClientAndPlatform(type) ?: AdError.Load(
                    message = "广告位 ${request.placementId} 的预加载资源正在清理",
                ),
            )
        }

        try {
            // Readiness is checked again because shutdown may start between validation and
            // beginPreload. The finally block pairs finishPreload with the successful beginPreload
            // even on this early return.
            requireClientAndPlatform(type)?.let { return AdResult.Failure(it) }
            return port.preload(request).toAdResult()
        } finally {
            leases.finishPreload(request.leaseKey)
        }
    }

    /**
     * Validation failures return before any lease is taken; the lambda passes the lease's
     * allowPreloaded flag to the port.
     */
    public override fun createReward(request: RewardAdRequest): AdResult<FullscreenAdSession> {
        toBidDebugLogger.d { "facade create reward, ${request.toDebugSummary()}" }
        val error = validate(request, AdType.Reward)
        if (error != null) {
            toBidDebugLogger.d { "facade create reward rejected, error=${error.description}" }
            return AdResult.Failure(error)
        }

        val advertisingRequest = request.toAdvertisingRequest()

        return createFullscreen(advertisingRequest) { allowPreloaded ->
            port.createReward(advertisingRequest, allowPreloaded)
        }
    }

    public override suspend fun shutdown() {
        lifecycle.shutdown {
            try {
                leases.stopAcceptingPreloads()
                // Each destroy failure is captured as a Failure rather than rethrown, so the
                // remaining sessions are still destroyed.
                val sessionResults = sessions.stopAcceptingAndSnapshot().map { session ->
                    try {
                        session.destroy()
                    } catch (exception: Throwable) {
                        AdResult.Failure((exception as? AdException)?.error ?: exception.toBackendError())
                    }
                }
                // Leases are cleared after all sessions are destroyed. The first session destroy
                // error takes priority over a cleanup error, and either one is thrown as an
                // AdException.
                val cleanupError = leases.clearAll().failureOrNull()
                val destroyError = sessionResults.firstNotNullOfOrNull { it.failureOrNull() }
                (destroyError ?: cleanupError)?.let { throw AdException(it) }
            } finally {
                // The scope is cancelled even when cleanup throws.
                scope.cancel()
            }
        }
    }

    /**
     * A lifecycle readiness error takes precedence over PlatformUnsupported.
     */
    private fun requireClientAndPlatform(type: AdType): AdError? =
        lifecycle.requireReady().failureOrNull()
            ?: if (port.isPlatformSupported) null else AdError.PlatformUnsupported(type)

    /**
     * Returns the first error found, or null when the request may proceed.
     */
    private fun validate(request: RewardAdRequest, type: AdType): AdError? =
        requireClientAndPlatform(type)
            ?: AdRequestValidator.validate(request, capabilities).failureOrNull()

    private fun validate(request: InterstitialAdRequest, type: AdType): AdError? =
        requireClientAndPlatform(type)
            ?: AdRequestValidator.validate(request, capabilities).failureOrNull()

    private fun validate(request: SplashAdRequest, type: AdType): AdError? =
        requireClientAndPlatform(type)
            ?: AdRequestValidator.validate(request, capabilities).failureOrNull()

    private fun AdResult<Unit>.failureOrNull(): AdError? =
        (this as? AdResult.Failure)?.error

    /**
     * Wires the adapter's destroy callback to unregister it. The cast requires createAdapter to
     * return an AdvertisingAdapterSession.
     */
    private fun <Session : AdSession> registerSession(
        session: AdvertisingPortSession,
        releaseLease: () -> Unit,
        createAdapter: ((AdvertisingAdapterSession) -> Unit) -> Session,
    ): AdResult<Session> {
        val adapter = createAdapter { destroyedSession ->
            sessions.unregister(destroyedSession)
        }
        val adapterSession = adapter as AdvertisingAdapterSession
        if (sessions.register(adapterSession)) return AdResult.Success(adapter)
        // Registration was refused (client shutting down): tear the session down and release its lease.
        var cleanupError: AdError? = null
        try {
            try {
                // Only reached when the registry refuses the session, so the adapter is torn down
                // without ever being handed out.
                adapterSession.destroyRejectedCreation()
            } catch (exception: Throwable) {
                cleanupError = exception.toBackendError()
            }
        } finally {
            try {
                // Runs in finally, so the lease is released even if destroyRejectedCreation
                // throws; the first failure is kept, and ClientShutdown is returned when nothing
                // failed.
                releaseLease()
            } catch (exception: Throwable) {
                cleanupError = cleanupError ?: exception.toBackendError()
            }
        }
        return AdResult.Failure(cleanupError ?: AdError.ClientShutdown)
    }

    /**
     * Owns the lease through session creation. On a port error or a null session it is released
     * here; on success the adapter session releases it when destroyed, and registerSession
     * releases it if registration is refused.
     */
    private fun createFullscreen(
        request: AdvertisingPortRequest,
        createPort: (Boolean) -> Result<AdvertisingPortFullscreenSession?>,
    ): AdResult<FullscreenAdSession> {
        val lease = leases.acquire(request.leaseKey)
        toBidDebugLogger.d { "facade create fullscreen port session, ${request.toDebugSummary()}, allowPreloaded=${lease.allowPreloaded}" }
        val result = createPort(lease.allowPreloaded)
        val error = result.exceptionOrNull()

        if (error != null) {
            lease.release()
            val adError = error.toBackendError()
            toBidDebugLogger.d { "facade create fullscreen failed, ${request.toDebugSummary()}, error=${adError.description}" }
            return AdResult.Failure(adError)
        }

        // A successful port call that returns null becomes a Backend error whose kind is the
        // type's toString in lowercase.
        val portSession = result.getOrNull() ?: run {
            lease.release()
            return nullBackendFailure(request.type.toString().lowercase())
        }

        return registerSession(portSession, lease::release) { onDestroyed ->
            AdvertisingAdapterFullscreenSession(portSession, scope, adPagePresenceProbe) { destroyedSession ->
                lease.release()
                onDestroyed(destroyedSession)
            }
        }
    }

    private fun nullBackendFailure(kind: String): AdResult.Failure {
        toBidDebugLogger.d { "ad_backend_null kind=$kind" }
        return AdResult.Failure(AdError.Backend(message = "ad_backend_null kind=$kind"))
    }

    /**
     * Maps a port Result to AdResult, turning any exception into a backend error.
     */
    private fun Result<Unit>.toAdResult(): AdResult<Unit> =
        fold(
            onSuccess = { AdResult.Success(Unit) },
            onFailure = { AdResult.Failure(it.toBackendError()) },
        )
}
