/*
 * Chooses the first screen after Loading. A first launch gets the built-in new-user guide and
 * marks the session. Otherwise the returning-splash cache is looked up at the current time. A Hit
 * shows the cached content, ConfigOnly shows the default config with the recorded timing, and None
 * shows the fixed default existing-user splash.
 */
package com.yy.myuko.shared.presentation.screen.splash

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.splash.usecase.ReturningSplashLookup

class SplashLoadingHandler(private val viewModel: SplashViewModel) {
    suspend operator fun invoke(state: ChangeableState<SplashState.Loading>): ChangedState<SplashState> =
        if (viewModel.isFirstLaunchUseCase()) {
            viewModel.appLaunchSession.markFirstLaunchSession()
            viewModel.logger.d { "首次启动，展示本地内置新手引导(零网络)" }
            state.override { viewModel.defNewUserGuide }
        } else when (val h = viewModel.getCachedReturningSplashUseCase.lookup(currentTimeMillis())) {
            is ReturningSplashLookup.Hit -> {
                viewModel.logger.d {
                    "命中已有用户开屏缓存且在应用窗内，展示缓存图 skipEnabled=${h.content.skipEnabled}"
                }
                state.override { SplashState.Showing.Brand(h.content.toExistingUserSplashConfig()) }
            }
            is ReturningSplashLookup.ConfigOnly -> {
                // The image comes from the default config, while the duration in seconds and the
                // skip flag come from the record and are applied through withRecordedTiming.
                val splash = withRecordedTiming(
                    viewModel.defaultSplashConfigProvider.existingUserSplash(),
                    h.durationSeconds, h.skipEnabled,
                )
                viewModel.logger.d {
                    "开屏记录有效但图片不在本地，展示兜底图 source=record durationMs=${splash.durationMillis} skipEnabled=${splash.skipEnabled}"
                }
                state.override { SplashState.Showing.Brand(splash) }
            }
            is ReturningSplashLookup.None -> {
                viewModel.logger.d { "无有效缓存/已过期，展示固定内置兜底图" }
                state.override { viewModel.defExistingUserSplash }
            }
        }
}
