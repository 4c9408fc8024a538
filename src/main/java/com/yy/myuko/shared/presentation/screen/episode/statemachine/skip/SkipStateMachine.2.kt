package com.yy.myuko.shared.presentation.screen.episode.statemachine.skip

import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint
import com.yy.myuko.shared.domain.playback.model.fitEpisode
import com.yy.myuko.shared.domain.playback.model.minMainContentMillis
import com.yy.myuko.shared.domain.playback.usecase.ClearSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.GetSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.SaveSkipConfigurationUseCase
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import kotlinx.coroutines.flow.Flow

internal fun consumptionAfterPassing(
    consumption: SkipPlaybackConsumption,
    progress: SkipPlaybackProgress,
): SkipPlaybackConsumption {
    if (consumption.hasSkippedIntro && consumption.hasSkippedOutro) {
        return consumption
    }
    val config = consumption.effectiveConfiguration
    if (progress.durationMillis <= 0 || !config.hasValidRanges) {
        return consumption
    }
    val logicalPosition = maxOf(progress.positionMillis, progress.resumeTargetMillis)
    val ranges = fitEpisode(config, progress.durationMillis)
    val flaggedIntro = ranges.intro?.let { logicalPosition >= it.last } ?: false
    val flaggedOutro = ranges.outro?.let { logicalPosition >= it.last } ?: false
    if ((flaggedIntro && !consumption.hasSkippedIntro) || (flaggedOutro && !consumption.hasSkippedOutro)) {
        return consumption.copy(
            hasSkippedIntro = consumption.hasSkippedIntro || flaggedIntro,
            hasSkippedOutro = consumption.hasSkippedOutro || flaggedOutro,
        )
    }
    return consumption
}

internal fun consumptionAfterToggle(
    consumption: SkipPlaybackConsumption,
    configuration: SkipConfiguration,
    progress: SkipPlaybackProgress?,
): SkipPlaybackConsumption {
    if (consumption.effectiveConfiguration.isEnabled == configuration.isEnabled) {
        return consumption
    }
    if (!configuration.isEnabled) {
        return consumption.copy(
            effectiveConfiguration = consumption.effectiveConfiguration.copy(isEnabled = false),
        )
    }
    val logicalPosition = progress
        ?.takeIf { it.episodeTag == consumption.episodeTag && it.watchSession == consumption.watchSession }
        ?.takeIf { it.durationMillis > 0 }
    val ranges = logicalPosition?.let { fitEpisode(configuration, it.durationMillis) }
    // A range the playhead is already inside when skipping is enabled counts as skipped.
    val aliveIntro = logicalPosition != null && ranges != null &&
        ranges.intro?.let { it.first <= logicalPosition.positionMillis && logicalPosition.positionMillis < it.last } == true
    val aliveOutro = logicalPosition != null && ranges != null &&
        ranges.outro?.let { it.first <= logicalPosition.positionMillis && logicalPosition.positionMillis < it.last } == true
    return consumption.copy(
        effectiveConfiguration = configuration,
        hasSkippedIntro = consumption.hasSkippedIntro || aliveIntro,
        hasSkippedOutro = consumption.hasSkippedOutro || aliveOutro,
    )
}

private val SkipLogger = logger("SkipStateMachine")

internal fun fitTrimmedLogKey(
    consumption: SkipPlaybackConsumption,
    progress: SkipPlaybackProgress,
    lastTrimmedLogKey: Pair<String, Long>?,
): Pair<String, Long>? {
    val key = progress.episodeTag to progress.watchSession
    if (key == lastTrimmedLogKey || progress.durationMillis <= 0) {
        return lastTrimmedLogKey
    }
    val config = consumption.effectiveConfiguration
    if (!config.isEnabled || !config.hasValidRanges) {
        return key
    }
    val ranges = fitEpisode(config, progress.durationMillis)
    if (ranges.trimmedForMainContent) {
        val dropped = when {
            ranges.droppedIntroForMainContent && ranges.droppedOutroForMainContent -> "both"
            ranges.droppedIntroForMainContent -> "intro"
            else -> "outro"
        }
        SkipLogger.i {
            "event=skip_fit_trimmed episode=${progress.episodeTag} duration=${progress.durationMillis} " +
                "intro=${config.introStartSeconds}-${config.introEndSeconds}s " +
                "outro=${config.outroStartSecondsBeforeEnd}-${config.outroEndSecondsBeforeEnd}s_before_end " +
                "minMain=${minMainContentMillis(progress.durationMillis)} dropped=$dropped"
        }
    }
    return key
}

internal fun skipLocateTipText(
    point: SkipConfigurationPoint,
    seconds: Int,
    autoAdjusted: Boolean,
): String {
    val label = when (point) {
        SkipConfigurationPoint.IntroStart -> "片头起点"
        SkipConfigurationPoint.IntroEnd -> "片头终点"
        SkipConfigurationPoint.OutroStart -> "片尾起点"
        SkipConfigurationPoint.OutroEnd -> "片尾终点"
    }
    return if (autoAdjusted) {
        "已设$label，已自动调整"
    } else {
        val time = formatDurationMs(seconds * 1000L)
        "已设$label $time"
    }
}

internal fun <Action> startSkipStateMachineForActive(
    builder: BaseBuilder<
        EpisodeState.Active,
        EpisodeState,
        Action,
        >,
    getSkipConfigurationUseCase: GetSkipConfigurationUseCase,
    saveSkipConfigurationUseCase: SaveSkipConfigurationUseCase,
    clearSkipConfigurationUseCase: ClearSkipConfigurationUseCase,
    progress: Flow<SkipPlaybackProgress>,
    onSeekTo: suspend (String, Long, Long) -> Boolean,
    onMessage: (String) -> Unit,
) {
    builder.onEnterStartStateMachine(
        {
            SkipStateMachine(
                videoId = snapshot.videoId,
                getSkipConfigurationUseCase = getSkipConfigurationUseCase,
                saveSkipConfigurationUseCase = saveSkipConfigurationUseCase,
                clearSkipConfigurationUseCase = clearSkipConfigurationUseCase,
                progress = progress,
                onSeekTo = onSeekTo,
                onMessage = onMessage,
                initialState = snapshot.skip,
            )
        },
        { action ->
            val eu = action as? EpisodeAction.UpdateSkipConfiguration
            eu?.let { SkipAction.UpdateConfiguration(it.update) }
        },
    ) { state, skipState ->
        state.mutate { copy(skip = skipState) }
    }
}
