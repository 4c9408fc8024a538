/*
 * Koin module that wires the casting data layer: the entitlement API and repository, a local proxy
 * server and the device controller built on it, device memory and a resume store backed by
 * Settings.Factory, an event reporter, a scene fallback and a diagnostics switch. Dependencies
 * fetched with getOrNull() become null when they are not registered, while get() fails resolution
 * if its type is missing. Singletons are built lazily on first request, so declaration order
 * inside the module does not matter.
 */
package com.yy.myuko.shared.data.cast.di

import com.russhwolf.settings.Settings
import com.yy.myuko.feature.cast.proxy.CastProxyServer
import com.yy.myuko.feature.cast.proxy.castUpstreamHttpClient
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.cast.CastDeviceControllerImpl
import com.yy.myuko.shared.data.cast.CastDeviceMemoryImpl
import com.yy.myuko.shared.data.cast.CastEntitlementRepositoryImpl
import com.yy.myuko.shared.data.cast.CastEventReporterImpl
import com.yy.myuko.shared.data.cast.CastResumeStoreImpl
import com.yy.myuko.shared.data.cast.CastSceneFallback
import com.yy.myuko.shared.data.cast.api.CastEntitlementApi
import com.yy.myuko.shared.data.cast.castProxyServer
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.cast.CastConnectDiag
import com.yy.myuko.shared.domain.cast.CastDeviceController
import com.yy.myuko.shared.domain.cast.CastDeviceMemory
import com.yy.myuko.shared.domain.cast.CastDiagSwitch
import com.yy.myuko.shared.domain.cast.CastEntitlementRepository
import com.yy.myuko.shared.domain.cast.CastEventReporter
import com.yy.myuko.shared.domain.cast.CastResumeStore
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 投屏模块（data 层）的 Koin 定义。
 */
val CastDataModule = module {
    // Both constructor arguments are optional: if semanticInvoker or sessionManager is not
    // registered, null is passed instead.
    single { CastEntitlementApi(semanticInvoker = getOrNull(), sessionManager = getOrNull()) }
    single { CastEntitlementRepositoryImpl(get()) } bind CastEntitlementRepository::class

    // 本地 cast 代理，上游使用默认配置的 castUpstreamHttpClient
    single { castProxyServer { castUpstreamHttpClient { } } }
    // The controller is handed whatever singleton is registered under CastProxyServer, resolved by
    // that type.
    single<CastDeviceController> { CastDeviceControllerImpl(get<CastProxyServer>()) } bind CastDeviceController::class
    // Settings.Factory must be registered in another module, or resolving this singleton fails.
    single { CastDeviceMemoryImpl(get<Settings.Factory>()) } bind CastDeviceMemory::class
    single { CastResumeStoreImpl(get<Settings.Factory>()) } bind CastResumeStore::class

    single {
        // trackEvent stays null without a BehaviorTracker; otherwise the lambda forwards
        // attributes as the tracker's properties.
        CastEventReporterImpl(
            metricCollector = getOrNull(),
            trackEvent = getOrNull<BehaviorTracker>()?.let { tracker ->
                { name: String, attributes: Map<String, String>, scene: String? ->
                    tracker.track(name = name, scene = scene, properties = attributes)
                }
            },
            sceneFallback = get(),
        )
    } bind CastEventReporter::class

    // A single shared instance, so the event reporter uses the same fallback that the diagnostics
    // switch refreshes.
    single { CastSceneFallback() }

    // 诊断开关：读取缓存的客户端配置（无 ClientConfigApi 时为 null），先刷新场景兜底再据此判定
    single<CastDiagSwitch> {
        val clientConfigApi = getOrNull<ClientConfigApi>()
        val sceneFallback = get<CastSceneFallback>()
        object : CastDiagSwitch {
            override suspend fun enabled(): Boolean {
                // Each enabled() call refreshes the fallback, even with a null cache, before
                // computing the flag from the same value.
                val cached = clientConfigApi?.resolveCachedOrNull()
                sceneFallback.refresh(cached)
                return CastConnectDiag.enabledFrom(cached)
            }
        }
    }
}
