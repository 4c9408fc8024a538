/*
 * Takes the Brand state straight to Finished on Enter, after alreadyFirstLaunchUseCase and a
 * settleAdBoot tagged new_user_guide; the action's own data is never read.
 */
package com.yy.myuko.shared.presentation.screen.splash

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

// 新手引导点「进入」：记下已首启并结束开屏
class SplashEnterHandler(private val viewModel: SplashViewModel) {
    suspend operator fun invoke(state: ChangeableState<SplashState.Showing.Brand>, enter: SplashAction.Enter): ChangedState<SplashState> {
        viewModel.alreadyFirstLaunchUseCase()
        viewModel.settleAdBoot("new_user_guide")
        return state.override { SplashState.Finished }
    }
}
