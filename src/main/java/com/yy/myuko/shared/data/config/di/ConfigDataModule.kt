/*
 * Registers a Koin module of lazy singletons for client configuration, so nothing is built until
 * first requested. A single ClientConfigApi is assembled from optional dependencies and, when a
 * visibility tracker is bound in the root scope, is told about each return to the foreground. Most
 * repositories below wrap one dependency that Koin resolves by constructor parameter type, so they
 * share whatever singleton that type maps to. The mandatory-report env captures network fields
 * once but reads login state afresh on every call.
 */
package com.yy.myuko.shared.data.config.di

import com.russhwolf.settings.Settings
import com.yy.myuko.business.hotplug.mandatory.MandatoryReportEnv
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.config.AdSignatureWaitCapConfigRepositoryImpl
import com.yy.myuko.shared.data.config.AdSlotDisabledMemoConfigRepositoryImpl
import com.yy.myuko.shared.data.config.AppMandatoryReportEnv
import com.yy.myuko.shared.data.config.AppUiConfigRepositoryImpl
import com.yy.myuko.shared.data.config.AutoQualityConfigRepositoryImpl
import com.yy.myuko.shared.data.config.CastCompatConfigRepositoryImpl
import com.yy.myuko.shared.data.config.FallbackCoverPrefetcher
import com.yy.myuko.shared.data.config.LuaHttpSharedClientConfigRepositoryImpl
import com.yy.myuko.shared.data.config.PlaybackFallbackSwitchesRepositoryImpl
import com.yy.myuko.shared.data.config.PlayerDefaultQualityRepositoryImpl
import com.yy.myuko.shared.data.config.QualitiesPrefetchCoverConfigRepositoryImpl
import com.yy.myuko.shared.data.config.QualityMenuConfigRepositoryImpl
import com.yy.myuko.shared.data.config.QualityRelayConfigRepositoryImpl
import com.yy.myuko.shared.data.config.ResolveLineRecoveryConfigRepositoryImpl
import com.yy.myuko.shared.data.config.ReviewWatchGateConfigRepositoryImpl
import com.yy.myuko.shared.data.config.SurfaceFreezeConfigRepositoryImpl
import com.yy.myuko.shared.data.config.SwitchAdPoolConfigRepositoryImpl
import com.yy.myuko.shared.data.config.SwitchGateRememberDenyConfigRepositoryImpl
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.config.local.ClientConfigDiskCache
import com.yy.myuko.shared.data.config.sync.ClientConfigSyncEngineFactory
import com.yy.myuko.shared.data.home.HomeExposureConfigRepository
import com.yy.myuko.shared.data.network.report.IpSwitchReportNetworkFields
import com.yy.myuko.shared.data.perf.AdBackoffConfigRepository
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.SwitchAdPoolConfigRepository
import com.yy.myuko.shared.domain.ad.SwitchGateRememberDenyConfigRepository
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cast.CastCompatConfigRepository
import com.yy.myuko.shared.domain.config.AppUiConfigRepository
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.domain.playback.LuaHttpSharedClientConfigRepository
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitchesRepository
import com.yy.myuko.shared.domain.playback.PlayerDefaultQualityRepository
import com.yy.myuko.shared.domain.playback.QualitiesPrefetchCoverConfigRepository
import com.yy.myuko.shared.domain.playback.QualityMenuConfigRepository
import com.yy.myuko.shared.domain.playback.QualityRelayConfigRepository
import com.yy.myuko.shared.domain.playback.ResolveLineRecoveryConfigRepository
import com.yy.myuko.shared.domain.playback.SurfaceFreezeConfigRepository
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfigRepository
import com.yy.myuko.shared.presentation.screen.episode.danmaku.engine.DanmakuEngineRemoteConfigRepository
import com.yy.myuko.shared.presentation.screen.episode.danmaku.engine.DanmakuEngineRemoteConfigRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import org.koin.dsl.module

/**
 * 客户端配置模块：
 *  - [ClientConfigApi]：客户端配置接口（有 Settings.Factory 时附带磁盘缓存）。
 *  - [SwitchGateRememberDenyConfigRepository] / [SwitchAdPoolConfigRepository] /
 *    [AdSlotDisabledMemoConfigRepository] / [PlaybackFallbackSwitchesRepository] 等：领域层消费 config 段的 bean 接口。
 */
val ConfigDataModule = module(createdAtStart = false) {
    // 懒单例：
    // - 磁盘缓存走 Settings.Factory；缺则不启用磁盘缓存。
    // - SemanticInvoker / AuthSessionManager 经 getOrNull：缺则以空值传入。
    single<ClientConfigApi> {
        // getOrNull yields null when no definition is bound, and these nulls are passed straight
        // into the api rather than failing resolution.
        val semanticInvoker = getOrNull<SemanticInvoker>()
        val authSessionManager = getOrNull<AuthSessionManager>()
        val settingsFactory = getOrNull<Settings.Factory>()
        // The disk cache exists only when a Settings.Factory is bound; otherwise diskCache is null
        // and the api runs without disk caching.
        val diskCache = settingsFactory?.let { ClientConfigDiskCache(it) }
        val api = ClientConfigApi(semanticInvoker = semanticInvoker, authSessionManager = authSessionManager, diskCache = diskCache)
        // 前后台可见性变化时通知 api。
        // tracker 取自 root scope；缺则跳过。drop(1) 跳过初始态。
        val tracker = getKoin().scopeRegistry.rootScope.getOrNull<AppVisibilityTracker>()
        // The tracker is looked up explicitly in the root scope; without one, no visibility
        // collection is started and the api is still returned.
        tracker?.also {
            // SupervisorJob keeps a failing child launch from cancelling the collector or its
            // siblings, and Dispatchers.Default keeps collection off the main thread.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope.launch {
                // drop(1) discards the first emitted value and the filter passes only true, so
                // onVisibleChanged is only called with true. For emissions false, true, false,
                // true it is called twice, both with true. Each call runs in its own child
                // coroutine, so a slow call does not hold up collection.
                tracker.visible.drop(1).filter { visible -> visible }.collect { visible -> launch { api.onVisibleChanged(visible) } }
            }
        }
        // The api is returned whether or not the tracker was found.
        api
    }
    // The three dependencies are resolved by the constructor's parameter types, and each must be
    // bound or resolution fails.
    single<ClientConfigSyncEngineFactory> { ClientConfigSyncEngineFactory(get(), get(), get()) }
    // Each repository from here on is a lazy singleton built with one get(), resolved by the type
    // of its constructor's single parameter.
    single<AppUiConfigRepository> { AppUiConfigRepositoryImpl(get()) }
    single<SwitchGateRememberDenyConfigRepository> { SwitchGateRememberDenyConfigRepositoryImpl(get()) }
    single<SwitchAdPoolConfigRepository> { SwitchAdPoolConfigRepositoryImpl(get()) }
    single<AdSlotDisabledMemoConfigRepository> { AdSlotDisabledMemoConfigRepositoryImpl(get()) }
    single<AdSignatureWaitCapConfigRepository> { AdSignatureWaitCapConfigRepositoryImpl(get()) }
    // This bean and the next are bound under their concrete classes, so consumers must request
    // those classes rather than an interface.
    single<AdBackoffConfigRepository> { AdBackoffConfigRepository(get()) }
    single<HomeExposureConfigRepository> { HomeExposureConfigRepository(get()) }
    single<QualityRelayConfigRepository> { QualityRelayConfigRepositoryImpl(get()) }
    single<QualityMenuConfigRepository> { QualityMenuConfigRepositoryImpl(get()) }
    single<AutoQualityConfigRepository> { AutoQualityConfigRepositoryImpl(get()) }
    single<CastCompatConfigRepository> { CastCompatConfigRepositoryImpl(get()) }
    single<ResolveLineRecoveryConfigRepository> { ResolveLineRecoveryConfigRepositoryImpl(get()) }
    single<PlaybackFallbackSwitchesRepository> { PlaybackFallbackSwitchesRepositoryImpl(get()) }
    single<SurfaceFreezeConfigRepository> { SurfaceFreezeConfigRepositoryImpl(get()) }
    single<QualitiesPrefetchCoverConfigRepository> { QualitiesPrefetchCoverConfigRepositoryImpl(get()) }
    single<LuaHttpSharedClientConfigRepository> { LuaHttpSharedClientConfigRepositoryImpl(get()) }
    single<PlayerDefaultQualityRepository> { PlayerDefaultQualityRepositoryImpl(get()) }
    single<ReviewWatchGateConfigRepository> { ReviewWatchGateConfigRepositoryImpl(get()) }
    // The danmaku engine repository is registered here with the other config repositories.
    single<DanmakuEngineRemoteConfigRepository> { DanmakuEngineRemoteConfigRepositoryImpl(get()) }
    // 强制上报共用 env：网络字段 + 按需读取当前登录态。
    single<MandatoryReportEnv> {
        // The network fields are built once when this singleton is created. The loginState lambda
        // resolves AuthRepository and reads loginState.value on each invocation, so the env always
        // sees the current login state. Because of this, AuthRepository only has to be resolvable
        // when the lambda first runs, not when the env is created.
        AppMandatoryReportEnv(
            networkFields = IpSwitchReportNetworkFields(get(), get()),
            loginState = { get<AuthRepository>().loginState.value },
        )
    }
    // 兜底封面预取器。
    single { FallbackCoverPrefetcher(context = get(), settingsFactory = get()) }
}
