package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState

private val EngagementReloadLogger = logger("EpisodeEngagement")

/**
 * A page reload (retry or remote upgrade) asks for the video's like and favorite counts again,
 * whichever branch the reload takes. Offline nothing is asked: the counts shown stay as they are,
 * as a pull refresh does.
 */
internal fun refreshVideoEngagementOnReload(
    active: EpisodeState.Active,
    isOnline: () -> Boolean,
    dispatchAction: (EpisodeAction) -> Unit,
) {
    if (!isOnline()) {
        EngagementReloadLogger.i { "重载时离线,跳过互动数据刷新 videoId=${active.videoId}" }
        return
    }
    dispatchAction(EpisodeAction.RefreshVideoEngagement)
}
