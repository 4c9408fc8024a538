/*
 * Validates a requested quality against the resolved options and builds the playable result,
 * saving the choice per video only for manual switches. Both public entry points delegate to one
 * private switch that runs inside an Arrow either block, so each raise returns a Left at once. The
 * save helpers write a quality code through the repository and discard any failure.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either

import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.SwitchQualityResult
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.toPlayable

open class SwitchQualityUseCase(
    private val playerConfigRepository: PlayerConfigRepository,
) {

    /**
     * 用户手动切画质：保存用户偏好。
     *
     * 保存失败不阻断切换本身。
     */
    open suspend operator fun invoke(
        videoId: String,
        availableQualities: List<ResolvedQualityOption>,
        oldQuality: VideoQuality,
        newQualityLabel: VideoQuality,
    ): Either<PlaybackError, SwitchQualityResult> = switch(videoId, availableQualities, oldQuality, newQualityLabel, saveUserPreference = true)

    /**
     * 自动切换画质：只在本次播放生效，不写入画质偏好。
     */
    open suspend fun switchForAuto(
        videoId: String,
        availableQualities: List<ResolvedQualityOption>,
        oldQuality: VideoQuality,
        newQualityLabel: VideoQuality,
    ): Either<PlaybackError, SwitchQualityResult> = switch(videoId, availableQualities, oldQuality, newQualityLabel, saveUserPreference = false)

    private suspend fun switch(
        videoId: String,
        availableQualities: List<ResolvedQualityOption>,
        oldQuality: VideoQuality,
        newQualityLabel: VideoQuality,
        saveUserPreference: Boolean,
    ): Either<PlaybackError, SwitchQualityResult> = either {
        // Qualities are compared by code with sameCodeAs, so asking for the current quality raises
        // SameQuality before any lookup or save.
        if (newQualityLabel.sameCodeAs(oldQuality)) {
            raise(PlaybackError.Quality.SameQuality)
        }
        val options = availableQualities
        // The index of the first option with a matching code is returned in the result; -1 means
        // there was no match.
        val targetIndex = options.indexOfFirst { it.quality.sameCodeAs(newQualityLabel) }
        if (targetIndex < 0) {
            raise(PlaybackError.Quality.NoAvailable)
        }

        val target = options[targetIndex]
        // The preference is written before the VIP check, so a manual pick of a VIP-only quality
        // is still saved even though the switch then fails with VipRequired.
        if (saveUserPreference) {
            // 保存失败被忽略
            playerConfigRepository.saveQuality(videoId, newQualityLabel.code)
                .onLeft { }
        }

        if (target.quality.isVipOnly) {
            // VIP 专属档直接报错
            raise(
                PlaybackError.Quality.VipRequired(
                    quality = target.quality.code,
                    requiredLevelId = target.quality.requiredLevelId,
                )
            )
        }
        val playable = target.toPlayable()
        SwitchQualityResult(
            playable = playable,
            index = targetIndex,
            quality = newQualityLabel.label,
        )
    }

    /** 把画质偏好保存为自动（auto）。 */
    open suspend fun saveAutoPreference(videoId: String) {
        // Stores the literal auto in place of a quality code; any Left from the repository is
        // dropped.
        playerConfigRepository.saveQuality(videoId, "auto")
            .onLeft { }
    }

    /**
     * 把当前视频的画质偏好保存为给定档。
     */
    open suspend fun restoreSavedQuality(videoId: String, savedQuality: VideoQuality) {
        playerConfigRepository.saveQuality(videoId, savedQuality.code)
            .onLeft { }
    }
}
