/*
 * Per-video memory of the user's playback choices: quality, line and skip settings, each call
 * returning a DomainError on failure.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

/** 按视频记忆的画质偏好（画质 code，"auto" 为自动）。 */
interface PlayerConfigRepository {
    /**
     * videoId may be null here, unlike the line repository; the result is nullable, so no stored
     * quality is not an error.
     */
    suspend fun getQuality(videoId: String?): Either<DomainError, String?>

    suspend fun saveQuality(videoId: String?, qualityCode: String): Either<DomainError, Unit>
}

/** 按视频记忆的线路选择。 */
interface PlayerSelectionRepository {
    suspend fun getPlayerCode(videoId: String): Either<DomainError, String?>

    suspend fun savePlayerCode(videoId: String, playerCode: String): Either<DomainError, Unit>
}

/** 按视频记忆的片头片尾设置；未设置为 null。 */
interface SkipConfigurationRepository {
    suspend fun get(key: String): Either<DomainError, SkipConfiguration?>

    suspend fun save(key: String, configuration: SkipConfiguration): Either<DomainError, Unit>

    /**
     * Removes the entry for key, in place of saving an empty one.
     */
    suspend fun clear(key: String): Either<DomainError, Unit>
}
