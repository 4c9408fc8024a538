package com.yy.myuko.shared.presentation.screen.episode

import android.app.Activity
import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.core.shellapi.AppHostActivity
import com.yy.myuko.core.system.lifecycle.ForegroundHostActivity
import com.yy.myuko.feature.videoplayer.ui.pip.createPipController
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.PipEffect
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.startPipStateMachineForActive

/**
 * Starts the picture-in-picture machine on Active, with a controller of the host activity in the
 * foreground at that time ([host], the one the page was built on, when none is). The machine's
 * danmaku switch goes to the danmaku machine.
 */
internal fun BaseBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.startPipForActive(
    vm: EpisodeViewModel,
    host: AppHostActivity,
) {
    startPipStateMachineForActive(
        createPipController = { createPipController((ForegroundHostActivity.current.value ?: host) as Activity, vm.activePlayer) },
        onPipEffect = { effect ->
            if (effect is PipEffect.SetDanmakuEnabled) vm.onAction(EpisodeAction.InternalSetDanmakuEnabled(effect.enabled))
        },
    )
}
