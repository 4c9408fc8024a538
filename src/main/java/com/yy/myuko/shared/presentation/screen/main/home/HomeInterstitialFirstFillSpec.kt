/*
 * Runs the first home interstitial request and decides whether a make-up is owed. It registers the
 * on-screen watch for the request's correlation id, awaits the request, then moves the phase to
 * Finished. A debt is recorded only for a not-ready miss whose ad was not seen on screen.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot.HomeInterstitial

/**
 * 首页第一次插页：请求前先登记上屏监听（[HomeViewModel.watchHomeInterstitialOnScreen]），再请求。
 * 若因没备好而错过、且这条之后也没上屏，则记欠一次（[HomeInterstitialMakeup.Owed]），留给下次回首页补出。
 * 阶段终态为 [HomeInterstitialPhase.Finished]。
 */
internal class HomeInterstitialFirstFillSpec(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        val request = AdRequest(HomeInterstitial)
        // Registered before requesting so an on-screen event for this correlation id is not missed
        // while the request runs.
        viewModel.watchHomeInterstitialOnScreen(request.correlationId)
        val result = viewModel.requestHomeInterstitial(request)
        // Example: a not-ready miss with seenOnScreen false gives owed = true; if the ad reached
        // the screen anyway, seenOnScreen true cancels the debt.
        val owed = isHomeInterstitialNotReadyMiss(result) && !viewModel.homeInterstitialSeenOnScreen.value
        if (owed) {
            viewModel.logger.i {
                "HomeInterstitial｜第一次没备好没展示(${result.leftOrNull()?.let { it::class.simpleName }}),记欠一次,下次回首页备好了补出"
            }
        }
        return state.override {
            copy(
                homeInterstitialPhase = HomeInterstitialPhase.Finished,
                homeInterstitialMakeup = if (owed && homeInterstitialMakeup == HomeInterstitialMakeup.None) {
                    HomeInterstitialMakeup.Owed
                } else {
                    homeInterstitialMakeup
                },
            )
        }
    }
}
