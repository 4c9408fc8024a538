/*
 * Handles splash overlay completion. It records the first-screen trace point, stores a monotonic
 * completion mark and sets isBrandSplashVisible to true.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlin.time.TimeSource

/**
 * [HomeAction.SplashOverlayCompleted]：记首屏打点，仅首次记录 [HomeViewModel.splashOverlayCompletedMark]，
 * 并写 [HomeState.isBrandSplashVisible]=true，其他字段原样。
 */
internal class SplashOverlayCompletedSpec(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<HomeState>,
        completed: HomeAction.SplashOverlayCompleted,
    ): ChangedState<HomeState> {
        viewModel.firstScreenTrace.mark(HomeFirstScreenPoint.SplashOverlayCompleted)
        // compareAndSet from null keeps only the first mark; later completions leave it untouched.
        viewModel.splashOverlayCompletedMark.compareAndSet(null, TimeSource.Monotonic.markNow())
        return state.mutate { copy(isBrandSplashVisible = true) }
    }
}
