/*
 * Decides where to resume an episode. The history record comes from local storage or, when there
 * is none and the user is logged in, from the cached cloud page. It is accepted only when it
 * matches the requested line and episode, and its position is positive and before the last 10
 * seconds. After a line switch, the same record is checked against the previous key as a fallback.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** 片尾窗口：剩余不足该时长即视为看完。 */
private const val EPISODE_END_WINDOW_MS = 10_000L

/** 播放位置已进入片尾窗口（时长未知时不算）。 */
fun hasReachedEpisodeEndWindow(positionMs: Long, durationMs: Long): Boolean =
    durationMs > 0L && positionMs >= durationMs - EPISODE_END_WINDOW_MS

/**
 * 续播位置：本机该视频的最近记录，没有时（登录态下）取最近拉到的云端页记录；
 * 记录须是同一集，位置为正且未进入片尾窗口，否则为 null。
 */
class ResolveContinueWatchingUseCase(
    private val playHistoryRepository: PlayHistoryRepository,
    private val authRepository: AuthRepository,
) {
    suspend operator fun invoke(key: EpisodeKey): ContinueWatchingPosition? = resolvePosition(key)

    suspend fun resolvePosition(key: EpisodeKey): ContinueWatchingPosition? =
        history(key.videoId)?.positionFor(key)

    /** 换线后：新线路同集无记录时沿用换线前线路的进度。 */
    suspend fun resolvePositionAfterLineSwitch(
        key: EpisodeKey,
        previousKey: EpisodeKey,
    ): ContinueWatchingPosition? {
        // Both keys are checked against the single record found for key.videoId, so previousKey's
        // own videoId is never used.
        val history = history(key.videoId) ?: return null
        return history.positionFor(key) ?: history.positionFor(previousKey)
    }

    private suspend fun history(videoId: String): PlayHistory? {
        // A Left from the local lookup is treated like a missing record and falls through to the
        // cloud cache.
        val local = playHistoryRepository.getHistoryByVideo(videoId).getOrNull()
        if (local != null) return local
        if (authRepository.loginState.value !is LoginState.LoggedIn) return null
        // This only reads the cached cloud page, so a video not on that page yields null without a
        // network request.
        return playHistoryRepository.peekCachedCloudHistory(videoId)
    }

    private fun PlayHistory.positionFor(key: EpisodeKey): ContinueWatchingPosition? {
        if (playerCode != key.playerCode || episodeNum != key.episodeNum) return null
        // Episode names are compared only when both are non-empty, so a blank name on either side
        // matches by line code and number alone.
        if (key.episodeName.isNotEmpty() && episodeName.isNotEmpty() && episodeName != key.episodeName) return null
        // With durationMs 600000, positions from 590000 up count as finished and yield null. With
        // durationMs 0 the window check is false, so any positive position is kept.
        if (playPositionMs <= 0L || hasReachedEpisodeEndWindow(playPositionMs, durationMs)) return null
        return ContinueWatchingPosition(playPositionMs, durationMs)
    }
}
