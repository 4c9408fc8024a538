/*
 * The either block runs the range check and then the save, and it stops at the first failure.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import arrow.core.raise.ensure
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.playback.SkipConfigurationRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

/**
 * Validates the configuration's ranges and persists it via
 * [SkipConfigurationRepository.save], mapping repository failures to
 * [PlaybackError.Config.SaveFailed].
 */
class SaveSkipConfigurationUseCase(
    private val repository: SkipConfigurationRepository,
) {
    suspend operator fun invoke(
        key: String,
        configuration: SkipConfiguration,
    ): Either<PlaybackError, Unit> = either {
        // A failed check raises InvalidRange and leaves the block, so repository.save is never
        // called with bad ranges.
        ensure(configuration.hasValidRanges) { PlaybackError.Config.InvalidRange }

        // bind unwraps the mapped result, so a SaveFailed becomes this call's Left and a
        // successful save yields Unit.
        repository
            .save(key, configuration)
            .mapLeft { PlaybackError.Config.SaveFailed(it.toGenericError().message) }
            .bind()
    }
}
