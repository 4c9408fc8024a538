/*
 * Runs the brand screen for a returning user and picks one of three paths. If the server said this
 * user is exempt, or a remembered slot-off reason exists, it shows only the brand for the
 * configured duration and then finishes. Otherwise it starts a splash ad preload and moves to the
 * Ad state once the duration ends. Along the way it writes shared view-model fields such as the ad
 * wait cap, the brand timing, adFreeSplash and splashAdJob; SplashSkipHandler reads adFreeSplash.
 */
package com.yy.myuko.shared.presentation.screen.splash

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.ad.AdSlot.Splash
import com.yy.myuko.shared.domain.ad.traceAdSlotLocalSkip
import kotlinx.coroutines.delay

class SplashBrandHandler(private val viewModel: SplashViewModel) {
    suspend operator fun invoke(state: ChangeableState<SplashState.Showing.Brand>): ChangedState<SplashState> {
        val cfg = state.snapshot.config as SplashConfig.ExistingUserSplash
        // 服务端答复过免开屏广告时不再查关位记忆
        val exempt = viewModel.splashAdExemption.serverSaidExempt()
        // The slot-off reason is queried only when the user is not exempt, so at most one of the
        // two brand-only branches below can run; null means nothing was remembered.
        val splashOffReason = if (exempt) null else viewModel.splashSlotOffReason()
        // 上次没等到服务端答复时，本次开屏广告等待上限缩短为 2.5s，否则 10s
        val noAnswerLastTime = !exempt && splashOffReason == null &&
            viewModel.splashAdExemption.lastAttemptGotNoAnswer()
        // Example: not exempt, no slot-off reason and the last attempt got no answer gives a 2500
        // ms cap; every other case, including both brand-only paths, gives 10000 ms.
        viewModel.splashAdWaitCapMs = if (noAnswerLastTime) 2500L else 10_000L
        viewModel.brandEnteredAtMs = currentTimeMillis()
        viewModel.brandDurationMs = cfg.durationMillis
        viewModel.logger.d {
            "SplashSkip｜进Brand t=${viewModel.brandEnteredAtMs} 免广告分支=$exempt 关位记忆=${splashOffReason ?: "-"} skipEnabled=${cfg.skipEnabled} durationMs=${cfg.durationMillis} 广告等待上限=${viewModel.splashAdWaitCapMs}ms 上次没等到答复=$noAnswerLastTime"
        }
        // Setting adFreeSplash here makes a later Skip finish directly instead of opening the Ad
        // state. In this branch settleAdBoot runs both before and after the delay, with the same
        // tag.
        if (exempt) {
            // 服务端判免：只展示开屏页，不请求开屏广告，结束后直接进入主页
            viewModel.adFreeSplash = true
            traceAdSlotLocalSkip(Splash.code, "memo_server_exempt")
            viewModel.settleAdBoot("member_brand_only")
            viewModel.markSplashAdReady("服务端答复过免开屏")
            viewModel.logger.d { "服务端答复过当前等级免开屏广告,展示开屏页 ${cfg.durationMillis}ms skipEnabled=${cfg.skipEnabled},不请求开屏广告,结束后直接进入主页" }
            delay(cfg.durationMillis)
            viewModel.settleAdBoot("member_brand_only")
            return state.override { SplashState.Finished }
        }
        // This branch mirrors the exempt path but calls settleAdBoot only once, before the delay,
        // and uses its own trace and settle tags.
        if (splashOffReason != null) {
            // 关位记忆命中：同样只展示开屏页，不请求开屏广告
            viewModel.adFreeSplash = true
            traceAdSlotLocalSkip(Splash.code, "memo_$splashOffReason")
            viewModel.settleAdBoot("splash_slot_off")
            viewModel.markSplashAdReady("关位记忆命中($splashOffReason)")
            viewModel.logger.d { "开屏位服务端上次答复整位关(${splashOffReason}),展示开屏页 ${cfg.durationMillis}ms,不请求开屏广告,结束后直接进入主页" }
            delay(cfg.durationMillis)
            return state.override { SplashState.Finished }
        }
        // 展示开屏页期间预载开屏广告，停留结束后转广告页
        viewModel.splashAdJob = viewModel.startSplashAdPreload()
        delay(cfg.durationMillis)
        return state.override { SplashState.Showing.Ad(cfg) }
    }
}
