/*
 * Frees player memory on a pressure signal. Off screen it may reclaim offscreen players; in the
 * foreground it only stops preload players other than the current episode's.
 */
package com.yy.myuko.shared.presentation.screen.episode

/**
 * 内存压力下的轻量回收。屏幕不在前台时回收离屏播放器;前台只停当前集以外的预加载播放器,
 * 并把被停的 tag 记入 backgroundYieldedPreloadTags。
 */
internal suspend fun EpisodeViewModel.trimPreloadsUnderMemoryPressure(
    level: EpisodeMemoryPressure.Level,
) {
    val active = state.value
    if (!active.isScreenActive) {
        // Off screen, the pressure level is ignored, and reclaiming depends only on
        // picture-in-picture and casting.
        if (shouldReclaimPlayersOffscreen(
                isPictureInPictureMode = active.isInPictureInPictureMode,
                isCasting = isCastingNow(),
            )
        ) {
            reclaimOffscreenPlayers("trim")
        }
        return
    }

    // 前台只在系统报告 critical 时停预加载。
    if (level != EpisodeMemoryPressure.Level.Critical) return

    val currentSession = _activePlayerSession.value
    // A bind or tag switch in progress makes this return without stopping anything.
    if (bindingPlayer != null || switchingToTag.value != null) return
    // A standby player already held for the current tag also leaves every preload running.
    if (playerPool.peekStandby(currentSession.episodeTag) != null) return

    // The returned tags are recorded as yielded and logged.
    val stopped = playerPool.stopAllExcept(setOf(currentSession.episodeTag)) { stopPlayback() }
    backgroundYieldedPreloadTags += stopped
    EpisodeViewModel.playbackLogger.i {
        "event=mem_pressure_trim_preload active=${currentSession.episodeTag} stopped=$stopped"
    }
}
