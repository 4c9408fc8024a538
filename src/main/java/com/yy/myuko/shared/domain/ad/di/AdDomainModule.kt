/*
 * Wires the advertising domain into Koin as lazily created singletons, so each object is built on
 * its first lookup and then shared by every consumer. The same AdPreloadCoordinator,
 * AdvertisingState and AdSdkReadyGate instances are handed to the client initializer, pool top-up,
 * session use case and init use case, which is how they see one another's state. Required
 * dependencies use get and fail when unbound. Optional ones use getOrNull and fall back to null or
 * a default.
 */
package com.yy.myuko.shared.domain.ad.di

import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.network.report.AdFirmBreakerReporter
import com.yy.myuko.shared.domain.ad.AdBootPrewarm
import com.yy.myuko.shared.domain.ad.AdBootSplashSignal
import com.yy.myuko.shared.domain.ad.AdClientInitializer
import com.yy.myuko.shared.domain.ad.AdColdStartSignal
import com.yy.myuko.shared.domain.ad.AdEventExtraEncoder
import com.yy.myuko.shared.domain.ad.AdLocalThrottle
import com.yy.myuko.shared.domain.ad.AdPreloadPort
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdRewardBus
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.FacadeAdClientInitializer
import com.yy.myuko.shared.domain.ad.SwitchAdPoolConfigRepository
import com.yy.myuko.shared.domain.ad.SwitchAdPoolTopUp
import com.yy.myuko.shared.domain.ad.usecase.AdPreloadCoordinator
import com.yy.myuko.shared.domain.ad.usecase.AdSessionUseCase
import com.yy.myuko.shared.domain.ad.usecase.InitAdvertisingUseCase
import com.yy.myuko.shared.domain.ad.usecase.ObserveAdRewardUseCase
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.ad.usecase.ReportAdSdkEventUseCase
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginOverlay

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * 广告 domain 模块。
 *
 * 部分依赖（[AppVisibilityTracker]、[AdSlotVipExemption]、[AdBootPrewarm]、[DownloadNetworkMonitor]、
 * [AdSignatureWaitCapConfigRepository]、[AdFirmBreakerReporter] 等）经 `getOrNull` 可选注入，未绑定时各自退化。
 */
val AdDomainModule =
    module {
        // 广告全局状态容器（全域共享）。
        single { AdvertisingState() }

        // 广告激励就绪总线，依赖 [AdRepository]。
        single { AdRewardBus(get<AdRepository>()) }

        // 广告预加载协调器：经 [AdPreloadPort] 预加载；槽位豁免理由取自可选的 [AdSlotVipExemption]，未绑定时为 null。
        single<AdPreloadCoordinator> {
            // The exemption lambda looks up AdSlotVipExemption on each call rather than once, so a
            // binding that appears after the coordinator is built is still used.
            AdPreloadCoordinator(
                get<AdPreloadPort>(),
                { slot -> getOrNull<AdSlotVipExemption>()?.exemptReason(slot) },
            )
        }

        // 广告客户端初始化：把 [AdClient] 桥到 [AdClientInitializer] port；
        // 熔断上报经根 scope 可选取 [AdFirmBreakerReporter]，未绑定时为 null。
        single<AdClientInitializer> {
            // The root Koin is captured here so that the reporter lambda resolves from it on every
            // invocation, not from this definition's scope, and yields null while no reporter is
            // bound.
            val koin = getKoin()
            FacadeAdClientInitializer(
                get<AdClient>(),
                get<AdPreloadCoordinator>(),
            ) { koin.getOrNull<AdFirmBreakerReporter>() }
        }

        // 本地广告请求限流。
        single { AdLocalThrottle() }

        // 换源广告池补充：前台可见性取自可选的 [AppVisibilityTracker]，未绑定时为 null（不做前台门控）。
        single<SwitchAdPoolTopUp> {
            // Unlike the lambdas above, the visibility flow is read once at construction; if no
            // tracker is bound at that moment, appVisible stays null for the life of this
            // singleton.
            SwitchAdPoolTopUp(
                get<AdPreloadCoordinator>(),
                get<AdLocalThrottle>(),
                get<SwitchAdPoolConfigRepository>(),
                appVisible = getOrNull<AppVisibilityTracker>()?.visible,
            )
        }

        // 广告 SDK 就绪闸。
        singleOf(::AdSdkReadyGate)

        // These eager lookups resolve every required collaborator when the singleton is first
        // created, so a missing binding surfaces here rather than later inside the use case.
        single {
            val repository = get<AdRepository>()
            val state = get<AdvertisingState>()
            val bus = get<AdRewardBus>()
            val gate = get<AdSdkReadyGate>()
            val authRepository = get<AuthRepository>()
            val deviceRepository = get<DeviceRepository>()
            val overlay = get<LoginOverlay>()
            val coordinator = get<AdPreloadCoordinator>()
            val throttle = get<AdLocalThrottle>()
            // isOnline and waitConfig are re-evaluated per call, while licenseGating is fixed at
            // construction; start() on the process cold-start signal runs when this singleton is
            // first resolved, and the bound isStable reference reads its current value on each
            // check.
            AdSessionUseCase(
                repository, state, bus, gate, authRepository, deviceRepository, overlay, coordinator,
                throttle = throttle,
                isOnline = {
                    getOrNull<DownloadNetworkMonitor>()?.isOnline?.value
                },
                licenseGating = getOrNull<AdEventExtraEncoder>(),
                // 未绑定配置仓库时，签名等待上限缺省 3000 ms。
                waitConfig = {
                    getOrNull<AdSignatureWaitCapConfigRepository>()?.currentCapMs() ?: 3_000L
                },
                // 进程级冷启动信号：先启动，再以 isStable 作为判定源。
                bootColdSilenceCheck = (AdColdStartSignal.process.apply { start() })::isStable,
            )
        }

        // singleOf builds this from its constructor, resolving each parameter with get, so every
        // parameter type must have a binding.
        singleOf(::ObserveAdRewardUseCase)

        // 已准备激励会话 domain 用例。
        singleOf(::PreparedRewardSessionUseCase)

        // 广告 SDK 事件上报 domain 用例。
        singleOf(::ReportAdSdkEventUseCase)

        // Holds no dependencies; one instance is shared by everyone who asks for it.
        single { AdBootSplashSignal() }

        // 广告初始化用例；[AdBootPrewarm] 为可选依赖。
        single {
            // AdBootPrewarm is resolved once here, so if it is unbound at first creation, the use
            // case keeps null.
            InitAdvertisingUseCase(
                get<AdRepository>(),
                get<AdvertisingState>(),
                get<AdClientInitializer>(),
                get<AdPreloadCoordinator>(),
                get<AdSdkReadyGate>(),
                getOrNull<AdBootPrewarm>(),
            )
        }
    }
