package com.yy.myuko.shared.presentation.screen.episode

/**
 * 离线等待时选定线路后的提示文案。
 */
internal fun offlineWaitPickedTip(name: String): String = "已选$name，网络恢复后自动按此播放"

/**
 * 自动重开/自动重试时，若有离线待用线路且当前为可重试错误，改为切到该线路重开。
 */
internal fun redirectToOfflinePendingLine(
    action: EpisodeAction,
    active: EpisodeState.Active?,
): EpisodeAction {
    // Only automatic reopen and retry are redirected; every other action passes through unchanged.
    if (action is EpisodeAction.AutoReopenPlayback || action is EpisodeAction.AutoRetryPlayClicked) {
        val o = active?.offlinePendingPlayerCode
        val retryable = active?.playback as? PlaybackState.Error.Retryable
        // This needs both a pending line and a Retryable error. The start position comes from the
        // retry context, the switch shows no tip, and it applies even while waiting offline.
        if (o != null && retryable != null) {
            return EpisodeAction.SelectPlayer(
                playerCode = o,
                resumePositionMs = retryable.retryContext.startWith,
                applyNow = true,
            )
        }
    }
    return action
}
