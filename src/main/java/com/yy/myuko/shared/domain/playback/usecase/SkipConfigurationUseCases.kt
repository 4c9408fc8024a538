/*
 * Read and clear use cases for a video's remembered intro and outro skip setting, keyed by a plain
 * string. Each delegates to SkipConfigurationRepository and wraps any repository error as
 * PlaybackError.Generic via toGenericError, so no finer error kind reaches callers.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.playback.SkipConfigurationRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

/** 读取某视频记忆的片头片尾设置；未设置为 null。 */
class GetSkipConfigurationUseCase(
    private val repository: SkipConfigurationRepository,
) {
    suspend operator fun invoke(key: String): Either<PlaybackError, SkipConfiguration?> =
        repository.get(key).mapLeft { PlaybackError.Generic(it.toGenericError()) }
}

/** 清除某视频记忆的片头片尾设置。 */
class ClearSkipConfigurationUseCase(
    private val repository: SkipConfigurationRepository,
) {
    suspend operator fun invoke(key: String): Either<PlaybackError, Unit> =
        repository.clear(key).mapLeft { PlaybackError.Generic(it.toGenericError()) }
}
