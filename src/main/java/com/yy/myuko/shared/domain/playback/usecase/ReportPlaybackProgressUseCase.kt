/*
 * Saves playback progress to play history. Only when that succeeds and the player code is
 * non-empty does it also record the code as the video's last used line. The returned value is the
 * history result alone, with history errors mapped into PlaybackError.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput

/** 播放进度上报：写入播放历史，并记住本视频最后播放的线路。 */
class ReportPlaybackProgressUseCase(
    private val playHistoryRepository: PlayHistoryRepository,
    private val playerSelectionRepository: PlayerSelectionRepository,
) {
    suspend operator fun invoke(input: SavePlayHistoryInput): Either<PlaybackError, Unit> {
        val saved = playHistoryRepository.savePlayHistory(input).mapLeft { it.toPlaybackError() }
        // 线路记忆失败不影响进度上报结果。
        if (saved.isRight() && input.playerCode.isNotEmpty()) {
            // The result of savePlayerCode is never inspected, so its outcome cannot change what
            // invoke returns.
            playerSelectionRepository.savePlayerCode(input.videoId, input.playerCode)
        }
        return saved
    }
}

/**
 * UserNotLoggedIn becomes LoginRequired so callers can prompt for login; the other cases keep
 * their detail inside the PlaybackError.
 */
private fun PlayHistoryError.toPlaybackError(): PlaybackError =
    when (this) {
        PlayHistoryError.UserNotLoggedIn -> PlaybackError.LoginRequired
        is PlayHistoryError.Generic -> PlaybackError.Generic(error)
        is PlayHistoryError.SaveFailed -> PlaybackError.History.SaveFailed(reason)
        else -> PlaybackError.History.SaveFailed(message)
    }
