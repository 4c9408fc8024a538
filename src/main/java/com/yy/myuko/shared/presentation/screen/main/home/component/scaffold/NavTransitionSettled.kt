package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** 挂起到导航转场结束，返回收到的状态值。 */
internal suspend fun awaitNavTransitionSettled(navTransitioning: State<Boolean>): Boolean =
    snapshotFlow { navTransitioning.value }.first { transitioning -> !transitioning }
