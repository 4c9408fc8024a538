/*
 * Handles a return to home while an interstitial is owed, with three outcomes checked in order. If
 * the ad was seen on screen, the debt is cleared. If the ad is not ready, it stays Owed. If it is
 * ready, one request is made and the debt is marked Spent.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot.HomeInterstitial

/**
 * 回首页补出欠下的插页。
 *
 * 分支：
 *  - 第一次那条后来已上屏 → 不补，欠账清为 [HomeInterstitialMakeup.None]。
 *  - 广告还没备好 → 这次不出，仍记 [HomeInterstitialMakeup.Owed]，留到下次回首页。
 *  - 广告已备好 → 补出一次，结束后记 [HomeInterstitialMakeup.Spent]，本进程不再补。
 */
internal class HomeInterstitialRefillSpec(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // Checked first: if the first request's ad reached the screen later, no request is made
        // and the debt becomes None.
        if (viewModel.homeInterstitialSeenOnScreen.value) {
            viewModel.logger.i { "HomeInterstitial｜第一次那条后来出了,不补" }
            return state.mutate {
                copy(
                    homeInterstitialMakeup = HomeInterstitialMakeup.None,
                )
            }
        }

        // When the ad is not ready, no request is made, so the debt survives until the next return
        // home.
        if (!viewModel.isHomeInterstitialReadyNow()) {
            viewModel.logger.i { "HomeInterstitial｜回首页补出:广告还没备好,这次不出,留到下次回首页" }
            return state.mutate {
                copy(
                    homeInterstitialMakeup = HomeInterstitialMakeup.Owed,
                )
            }
        }

        viewModel.logger.i { "HomeInterstitial｜回首页补出:广告已备好,补出一次" }
        val request = AdRequest(HomeInterstitial)
        val result = viewModel.requestHomeInterstitial(request)
        viewModel.logger.i {
            val outcome = when (result) {
                is Either.Right -> "shown"
                is Either.Left -> result.value::class.simpleName
            }
            "HomeInterstitial｜补出结束 result=$outcome,本进程不再补"
        }
        // Spent is written whatever the result, shown or Left, so a failed make-up is not
        // attempted again.
        return state.mutate {
            copy(
                homeInterstitialMakeup = HomeInterstitialMakeup.Spent,
            )
        }
    }
}
