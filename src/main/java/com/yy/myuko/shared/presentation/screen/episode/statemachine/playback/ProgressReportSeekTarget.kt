package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution

/** The target of a continue-watching seek not yet confirmed; null once resolution has moved on. */
internal fun getUnconfirmedSeekTargetMs(resolution: ContinueWatchingResolution): Long? =
    (resolution as? ContinueWatchingResolution.ReadyToSeek)?.request?.targetPositionMs
