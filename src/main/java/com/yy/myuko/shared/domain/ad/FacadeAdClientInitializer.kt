/*
 * Initializes the ad SDK through AdClient and starts preloading once initialization succeeds. init
 * builds a config with the debug flag and granted GDPR consent. It waits for startup idle if the
 * deferral gate is still closed, installs the debug and runtime hooks, then calls initialize and
 * maps the Result to a Boolean. isSupported reports availability when any listed ad type supports
 * loading.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdClientConfig
import com.yy.myuko.feature.ad.facade.AdConsentStatus
import com.yy.myuko.feature.ad.facade.AdFeature
import com.yy.myuko.feature.ad.facade.AdPrivacyConfig
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.advertising.AdFirmBreakerHook
import com.yy.myuko.feature.advertising.AdFirmBreakerSink
import com.yy.myuko.shared.domain.ad.usecase.AdPreloadCoordinator
import com.yy.myuko.shared.presentation.navigation.DebugPropertyGate

import kotlin.time.TimeSource

/**
 * [AdClientInitializer] 的门面化实现：通过 [AdClient] 初始化广告 SDK，
 * 成功后通知 [AdPreloadCoordinator] 开始预载。
 */
class FacadeAdClientInitializer(
    private val adClient: AdClient,
    private val preloadCoordinator: AdPreloadCoordinator,
    // 默认取 DebugPropertyGate 调试属性开关。
    private val debuggable: () -> Boolean = { DebugPropertyGate.enabled },
    // 可选的 firm breaker sink；创建失败或为 null 时不安装。
    private val firmBreakerSink: () -> AdFirmBreakerSink? = { null },
) : AdClientInitializer {
    private val log = logger("Advertising.FacadeBridge")

    override suspend fun init(appId: String): Boolean {
        val config =
            AdClientConfig(
                appId = appId,
                debugEnabled = debuggable(),
                // 默认同意态。
                privacy = AdPrivacyConfig(gdprConsent = AdConsentStatus.Granted),
            )
        // 启动期让路：未放行时先等待启动空闲，再初始化 SDK。
        if (!AdSdkInitDeferral.isReleased) {
            // The monotonic mark measures only how long the startup-idle wait took, for the log
            // line.
            val mark = TimeSource.Monotonic.markNow()
            // Suspends until startup idle, so the hooks and the SDK call below run afterwards.
            AdSdkInitDeferral.awaitStartupIdle()
            log.i {
                "facade gate initialize deferred to startup idle, waited_ms=${mark.elapsedNow().inWholeMilliseconds}"
            }
        }
        log.d { "facade gate initialize start, appId=$appId" }
        AdForceSourceRuntime.install()
        AdFillMockDebug.install()
        // A sink factory that throws or returns null is swallowed and leaves the existing
        // AdFirmBreakerHook.sink untouched.
        runCatching { firmBreakerSink() }.getOrNull()
            ?.let { AdFirmBreakerHook.sink = it }
        AdFirmFailDebug.install()
        // Success notifies the preload coordinator and returns true. Any failure is only logged at
        // debug level and returns false, without throwing.
        return adClient.initialize(config).fold(
            onSuccess = {
                log.d { "facade gate initialize success, appId=$appId" }
                // SDK 就绪后触发预载。
                preloadCoordinator.onSdkReady()
                true
            },
            onFailure = { throwable ->
                log.d(throwable) { "facade gate initialize failed, appId=$appId" }
                false
            },
        )
    }

    // True if at least one of the five SUPPORTED_TYPES reports Load capability; for example, if
    // only Banner can load, the result is still true.
    override fun isSupported(): Boolean {
        // 任一广告形态可加载即视为可用。
        return SUPPORTED_TYPES.any { adClient.capabilities.supports(it, AdFeature.Load) }
    }

    private companion object {
        val SUPPORTED_TYPES =
            listOf(
                AdType.Reward,
                AdType.Interstitial,
                AdType.Splash,
                AdType.Banner,
                AdType.Native,
            )
    }
}
