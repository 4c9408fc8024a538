/*
 * Sets the home interstitial phase to Requesting and copies every other field unchanged; it needs
 * no view model and has no side effects.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 把首页插页阶段置为 `Requesting`，其他字段原样。
 */
internal class HomeInterstitialRequestingSpec {
    suspend operator fun invoke(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        return state.override {
            copy(
                homeInterstitialPhase = HomeInterstitialPhase.Requesting,
            )
        }
    }
}
