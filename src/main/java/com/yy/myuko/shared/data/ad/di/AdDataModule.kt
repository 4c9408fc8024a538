/*
 * Registers the ad data layer in Koin as lazily created singletons: the ad API, the repository and
 * preload port built on it, render-proof reporting, the boot slot cache, VIP exemption storage and
 * logic, exemption reset, and boot prewarm. Optional collaborators are fetched with getOrNull, so
 * a missing registration becomes null rather than a resolution failure. The lambdas handed to
 * AdSlotVipExemption and AdBootPrewarm resolve login and membership state each time they run, so
 * they see current values rather than a snapshot taken at construction. Building the exemption
 * singleton also installs a global callback on AdGateDenyMemo.
 */
package com.yy.myuko.shared.data.ad.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.ad.AdEventExtraJsonEncoder
import com.yy.myuko.shared.data.ad.AdPreloadPortImpl
import com.yy.myuko.shared.data.ad.AdRepositoryImpl
import com.yy.myuko.shared.data.ad.AdSlotVipExemptionSettings
import com.yy.myuko.shared.data.ad.AdSlotsBootCacheSettings
import com.yy.myuko.shared.data.ad.RdicAdRenderProofReporter
import com.yy.myuko.shared.data.ad.api.AdApi
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.ad.AdBootPrewarm
import com.yy.myuko.shared.domain.ad.AdBootSplashSignal
import com.yy.myuko.shared.domain.ad.AdEventExtraEncoder
import com.yy.myuko.shared.domain.ad.AdGateDenyMemo
import com.yy.myuko.shared.domain.ad.AdPreloadPort
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.ad.AdSlotVipExemptionReset
import com.yy.myuko.shared.domain.ad.AdSlotVipExemptionStore
import com.yy.myuko.shared.domain.ad.AdSlotsBootCache
import com.yy.myuko.shared.domain.ad.adBootEligible
import com.yy.myuko.shared.domain.ad.adSlotVipExemptionKeyOf
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofReporter
import com.yy.myuko.shared.domain.ad.usecase.AdPreloadCoordinator
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.splash.SplashRepository
import com.yy.myuko.shared.domain.splash.usecase.SplashAdExemptionUseCase
import com.yy.myuko.shared.domain.splash.usecase.SplashMemoDebugMaxAge
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 广告 data 层 Koin 装配。
 *
 * data 层持有 [AdApi] + [AdRepositoryImpl]（[AdRepository] 具体实现）+ [AdPreloadPortImpl]
 * （[AdPreloadPort] 具体实现），Koin 模块里 bind 到 domain 抽象接口。
 */
val AdDataModule: Module = module {
    // Both dependencies are optional here, so AdApi can be constructed with null for either one
    // when it is not registered in any loaded module.
    single { AdApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
    // 把业务 extra 编码成 JSON 的实现，bind 到 domain 侧 [AdEventExtraEncoder]。
    single { AdEventExtraJsonEncoder() } bind AdEventExtraEncoder::class
    // Resolved once and shared: every caller that asks for AdRepository gets this same instance,
    // built on the AdApi singleton above.
    single { AdRepositoryImpl(get()) } bind AdRepository::class
    // Both constructor arguments are resolved by type on first use, so their types must be
    // registered in some loaded module or Koin throws when this singleton is first requested.
    single { AdPreloadPortImpl(get(), get()) } bind AdPreloadPort::class
    // 渲染证据上报，以 domain 接口 [AdRenderProofReporter] 注册。
    single<AdRenderProofReporter> { RdicAdRenderProofReporter(get()) }

    // 启动期广告位缓存，由 Settings 持久化。
    single<AdSlotsBootCache> { AdSlotsBootCacheSettings(get()) }

    // 档位豁免存储，由 Settings 持久化。
    single<AdSlotVipExemptionStore> { AdSlotVipExemptionSettings(get()) }
    // 档位豁免；服务端答复经 [AdGateDenyMemo] 的 answerListener 回传到本单例。
    single {
        // The key, debug max-age and max-age lambdas run each time the exemption consults them, so
        // membership, login or configuration changes are picked up without rebuilding this
        // singleton.
        val exemption = AdSlotVipExemption(
            get(),
            {
                // When MembershipRepository is not registered, profile and configVersion both end
                // up null in the key.
                val membershipRepository = getOrNull<MembershipRepository>()
                // userId is non-null only when the login state is LoggedIn; any other state, or a
                // missing AuthSessionManager, yields null.
                adSlotVipExemptionKeyOf(
                    profile = membershipRepository?.currentMembership?.value,
                    configVersion = membershipRepository?.catalog?.value?.configVersion,
                    expiredAtMs = com.yy.myuko.core.platform.currentTimeMillis(),
                    userId = (getOrNull<AuthSessionManager>()?.loginState?.value as? LoginState.LoggedIn)?.userId,
                )
            },
            // debug 可调的 memo 有效期。
            { SplashMemoDebugMaxAge.currentMs },
            // 未配置时默认 30 分钟。
            disabledMaxAgeMs = { getOrNull<AdSlotDisabledMemoConfigRepository>()?.currentMaxAgeMs() ?: 1800000L },
        )
        // This runs only when the singleton is first resolved, so server answers reach
        // exemption::onServerAnswer only after something has requested AdSlotVipExemption; the
        // static field then holds a reference to this instance.
        AdGateDenyMemo.setAnswerListener(exemption::onServerAnswer)
        exemption
    }
    // 随会员状态重置豁免存储，并清除开屏免广告 memo。
    single { AdSlotVipExemptionReset(get<MembershipRepository>().currentMembership, get(), clearSplashAdFreeMemo = { getOrNull<com.yy.myuko.shared.domain.splash.SplashRepository>()?.clearSplashAdFreeMemo() }) }

    // 启动期广告预热。
    single {
        // 未登录或 userId 为空白时传 null。
        AdBootPrewarm(
            cache = get<AdSlotsBootCache>(),
            readyGate = get<AdSdkReadyGate>(),
            coordinator = get<AdPreloadCoordinator>(),
            splashSignal = get<AdBootSplashSignal>(),
            userId = {
                val authSessionManager = getOrNull<AuthSessionManager>()
                (authSessionManager?.loginState?.value as? LoginState.LoggedIn)?.userId?.takeIf { it.isNotBlank() }
            },
            currentEligible = {
                val authSessionManager = getOrNull<AuthSessionManager>()
                val membershipRepository = getOrNull<MembershipRepository>()
                val loginState = authSessionManager?.loginState?.value
                val exemptUseCase = getOrNull<SplashAdExemptionUseCase>()
                adBootEligible(loginState, membershipRepository?.currentMembership?.value, exemptUseCase?.serverSaidExempt() == true)
            },
        )
    }
}
