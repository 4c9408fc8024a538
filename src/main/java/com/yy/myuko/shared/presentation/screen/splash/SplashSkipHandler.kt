/*
 * Acts on Skip only for an ExistingUserSplash config with skipping enabled. When adFreeSplash was
 * set by the brand handler, it settles ad boot and finishes. Otherwise it jumps early to the Ad
 * state with the same config. Any other config leaves the state unchanged.
 */
package com.yy.myuko.shared.presentation.screen.splash

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class SplashSkipHandler(private val viewModel: SplashViewModel) {
    suspend operator fun invoke(state: ChangeableState<SplashState.Showing.Brand>, skip: SplashAction.Skip): ChangedState<SplashState> {
        val cfg = state.snapshot.config
        if (cfg is SplashConfig.ExistingUserSplash && cfg.skipEnabled) {
            if (viewModel.adFreeSplash) {
                // 免开屏广告时跳过即直接结束，不转广告页
                viewModel.settleAdBoot("member_brand_only")
                return state.override { SplashState.Finished }
            }
            return state.override { SplashState.Showing.Ad(cfg) }
        }
        return state.noChange()
    }
}
