/*
 * Runs automatic intro and outro skipping for one video as a FlowRedux state machine. On entry it
 * loads the stored skip configuration. It then handles user configuration updates by normalizing,
 * saving and publishing them, and it collects a playback progress flow, deciding for each sample
 * whether to seek past the intro or outro, reset a bad configuration, or do nothing. The load,
 * update and progress handlers share private fields guarded by one Mutex, and each handler updates
 * those fields before it mutates state. Top-level helpers compute consumption transitions, a
 * once-per-session trim log and locate tip text, and a builder function nests the machine inside
 * the episode's Active state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.skip

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationSide
import com.yy.myuko.shared.domain.playback.model.SkipPlaybackDecision
import com.yy.myuko.shared.domain.playback.model.decideSkipPlayback
import com.yy.myuko.shared.domain.playback.model.getSide
import com.yy.myuko.shared.domain.playback.model.normalizeSkipConfiguration
import com.yy.myuko.shared.domain.playback.usecase.ClearSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.GetSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.SaveSkipConfigurationUseCase
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.applyTo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.freeletics.flowredux2.BaseBuilder
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint
import com.yy.myuko.shared.domain.playback.model.fitEpisode
import com.yy.myuko.shared.domain.playback.model.minMainContentMillis
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState

/**
 * Takes its starting state from the caller, so the per-session consumption record below begins
 * from whatever episode, generation, session and skip flags that state already carries.
 */
class SkipStateMachine(
    private val videoId: String,
    private val getSkipConfigurationUseCase: GetSkipConfigurationUseCase,
    private val saveSkipConfigurationUseCase: SaveSkipConfigurationUseCase,
    private val clearSkipConfigurationUseCase: ClearSkipConfigurationUseCase,
    private val progress: Flow<SkipPlaybackProgress>,
    private val onSeekTo: suspend (episodeTag: String, playbackGeneration: Long, positionMillis: Long) -> Boolean,
    private val onMessage: (String) -> Unit,
    private val initialState: SkipPlaybackState,
) : FlowReduxStateMachineFactory<SkipPlaybackState, SkipAction>() {
    /**
     * Serializes the load, update and progress handlers over the private fields below. Use case
     * calls and onSeekTo run while it is held, so a slow save or seek delays the other handlers.
     */
    private val stateMutex = Mutex()
    /**
     * Last progress sample the collector accepted, meaning the configuration had loaded and the
     * episode tag was not blank. consumptionAfterToggle uses it to find where the playhead was
     * when skipping gets enabled.
     */
    private var latestSample: SkipPlaybackProgress? = null
    /**
     * Last positive duration seen, recorded even before loading. Range updates without their own
     * duration fall back to it, and it stays 0 until a sample with a positive duration arrives.
     */
    private var latestDurationMillis: Long = 0L
    /**
     * Episode tag and watch session key that fitTrimmedLogKey last settled, so the trim log line
     * is written at most once per session.
     */
    private var trimLoggedSession: Pair<String, Long>? = null
    /**
     * Configuration last loaded, saved or reset to default. Updates build on it, and a new session
     * starts its effective configuration from it.
     */
    private var latestPersistedConfiguration: SkipConfiguration = initialState.configuration
    /**
     * Per-session record of what is playing, the configuration in force for it, and whether the
     * intro and outro are done. It can differ from the persisted configuration after a disable or
     * a session-only reset. Each branch copies it into state through mutate.
     */
    private var playbackConsumption: SkipPlaybackConsumption = SkipPlaybackConsumption(
        episodeTag = initialState.currentEpisodeTag,
        playbackGeneration = initialState.currentPlaybackGeneration,
        watchSession = initialState.currentWatchSession,
        effectiveConfiguration = initialState.effectiveConfiguration,
        hasSkippedIntro = initialState.hasSkippedIntro,
        hasSkippedOutro = initialState.hasSkippedOutro,
    )

    init {
        spec {
            initializeWith { initialState }
            // A condition on the base state type matches every state, so these handlers stay
            // active for the machine's whole life.
            inState<SkipPlaybackState> {
                // Loads the stored configuration once, falling back to the default on failure.
                condition({ !it.isLoaded }) {
                    // Runs while isLoaded is false. Setting isLoaded to true in both branches
                    // leaves the condition, so the load happens once.
                    onEnter {
                        // Left is a load failure. Right may hold null, which means nothing is
                        // stored, and both cases fall back to the default configuration.
                        getSkipConfigurationUseCase(videoId).fold(
                            ifLeft = {
                                onMessage("跳过设置已用默认值")
                                stateMutex.withLock {
                                    // The private fields are set before mutate flips isLoaded, so
                                    // a progress sample that sees isLoaded as true also finds the
                                    // loaded configuration in the fields.
                                    latestPersistedConfiguration = SkipConfiguration.default
                                    playbackConsumption = playbackConsumption.copy(
                                        effectiveConfiguration = SkipConfiguration.default,
                                    )
                                }
                                mutate {
                                    copy(
                                        configuration = SkipConfiguration.default,
                                        effectiveConfiguration = SkipConfiguration.default,
                                        isLoaded = true,
                                    )
                                }
                            },
                            ifRight = { stored ->
                                val configuration = stored ?: SkipConfiguration.default
                                stateMutex.withLock {
                                    // The same field-then-state order as the failure branch. The
                                    // session's effective configuration starts equal to the stored
                                    // one.
                                    latestPersistedConfiguration = configuration
                                    playbackConsumption = playbackConsumption.copy(
                                        effectiveConfiguration = configuration,
                                    )
                                }
                                mutate {
                                    copy(
                                        configuration = configuration,
                                        effectiveConfiguration = configuration,
                                        isLoaded = true,
                                    )
                                }
                            },
                        )
                    }
                }

                on<SkipAction.UpdateConfiguration>(ExecutionPolicy.Ordered) { action ->
                    stateMutex.withLock {
                        // Edits start from the persisted configuration, not the session's
                        // effective one, so a session-only reset or disable in
                        // effectiveConfiguration is not carried into what gets saved.
                        val currentConfiguration = latestPersistedConfiguration
                        val nextConfiguration = action.update.applyTo(currentConfiguration)
                        // Duration in whole seconds for normalization. Range updates without their
                        // own value fall back to the latest sample, so 1_425_999 ms gives 1425,
                        // and they get 0 if no positive duration has been seen yet.
                        val updatedDuration = when (val update = action.update) {
                            is SkipConfigurationUpdate.IntroRange -> {
                                update.durationSeconds ?: (latestDurationMillis / 1_000L).toInt()
                            }
                            is SkipConfigurationUpdate.OutroRange -> {
                                update.durationSeconds ?: (latestDurationMillis / 1_000L).toInt()
                            }
                            is SkipConfigurationUpdate.Locate -> update.durationSeconds
                            is SkipConfigurationUpdate.Enabled -> {
                                // A toggle edits no range, so it passes 0 here and null for both
                                // the point and the side below.
                                0
                            }
                        }

                        // Only Locate updates carry a point. Every other update passes null.
                        val point = (action.update as? SkipConfigurationUpdate.Locate)?.point

                        // The edited side, found from the point for Locate updates, is passed with
                        // the previous configuration so that normalization can compare the two.
                        val updatedSide = when (val update = action.update) {
                            is SkipConfigurationUpdate.IntroRange -> SkipConfigurationSide.Intro
                            is SkipConfigurationUpdate.OutroRange -> SkipConfigurationSide.Outro
                            is SkipConfigurationUpdate.Locate -> update.point.getSide()
                            is SkipConfigurationUpdate.Enabled -> null
                        }

                        // The result carries either a fitted configuration or null, plus an
                        // optional message. A message next to a non-null configuration means the
                        // values were adjusted automatically.
                        val fitted = nextConfiguration.normalizeSkipConfiguration(
                            durationSeconds = updatedDuration,
                            updatedPoint = point,
                            updatedSide = updatedSide,
                            previousConfiguration = currentConfiguration,
                        )
                        // A null configuration rejects the update. Nothing is saved and neither
                        // field changes.
                        val configuration = fitted.configuration ?: run {
                            // Shows the normalization message, or a fixed fallback text when
                            // normalization gave none.
                            onMessage(fitted.message ?: "起点要早于终点")
                            // Bumping the revision yields a new state even though the
                            // configuration is unchanged, so observers see that the update was
                            // handled.
                            return@withLock mutate {
                                copy(configurationRevision = configurationRevision + 1)
                            }
                        }
                        // On failure the persisted and consumption fields keep their old values,
                        // and the error message is shown with a revision bump.
                        saveSkipConfigurationUseCase(videoId, configuration).fold(
                            ifLeft = { error ->
                                onMessage(error.message)
                                mutate {
                                    copy(configurationRevision = configurationRevision + 1)
                                }
                            },
                            ifRight = {
                                latestPersistedConfiguration = configuration
                                playbackConsumption = consumptionAfterToggle(
                                    playbackConsumption,
                                    configuration,
                                    latestSample,
                                )
                                val currentConsumption = playbackConsumption
                                val locate = action.update as? SkipConfigurationUpdate.Locate
                                when {
                                    // A Locate update always gets a tip, and its autoAdjusted flag
                                    // reflects whether normalization changed anything. Other
                                    // updates show the normalization message only when there is
                                    // one.
                                    locate != null -> onMessage(
                                        skipLocateTipText(
                                            point = locate.point,
                                            seconds = locate.positionSeconds,
                                            autoAdjusted = fitted.message != null,
                                        ),
                                    )
                                    fitted.message != null -> onMessage(fitted.message)
                                }
                                if (configuration.isEnabled != currentConfiguration.isEnabled) {
                                    // An enable-state change gets its own message in addition to
                                    // any locate or adjustment message.
                                    onMessage(
                                        if (configuration.isEnabled) "已开启跳过片头片尾" else "已关闭跳过片头片尾",
                                    )
                                }
                                mutate {
                                    // configuration takes the saved value, while the effective
                                    // configuration and skip flags come from the session record,
                                    // so the two can differ after a session-only reset.
                                    copy(
                                        configuration = configuration,
                                        effectiveConfiguration = currentConsumption.effectiveConfiguration,
                                        hasSkippedIntro = currentConsumption.hasSkippedIntro,
                                        hasSkippedOutro = currentConsumption.hasSkippedOutro,
                                        configurationRevision = configurationRevision + 1,
                                    )
                                }
                            },
                        )
                    }
                }

                // Each sample is processed under the lock, so seeks, clears and messages happen in
                // sample order and never overlap an update or the load.
                collectWhileInState(progress) { sample ->
                    stateMutex.withLock {
                        if (sample.durationMillis > 0L) {
                            // Recorded before the loaded check, so range updates made before
                            // loading finishes can still use the duration.
                            latestDurationMillis = sample.durationMillis
                        }
                        // Samples that arrive before loading or have a blank tag are ignored
                        // entirely, and latestSample is not set from them.
                        if (!snapshot.isLoaded || sample.episodeTag.isBlank()) {
                            return@withLock noChange()
                        }
                        // A different episode tag or watch session starts a fresh consumption
                        // record below.
                        val sessionChanged = sample.episodeTag != playbackConsumption.episodeTag ||
                            sample.watchSession != playbackConsumption.watchSession
                        // A new generation within the same session keeps the skip flags.
                        val generationChanged = !sessionChanged &&
                            sample.playbackGeneration != playbackConsumption.playbackGeneration
                        // The session is the same, so only the generation moves forward and the
                        // skip flags are kept.
                        if (generationChanged) {
                            playbackConsumption = playbackConsumption.copy(
                                playbackGeneration = sample.playbackGeneration,
                            )
                        }
                        if (sessionChanged) {
                            // A new session drops any session-only disable or reset and clears
                            // both flags, so the intro and outro can be skipped again.
                            playbackConsumption = SkipPlaybackConsumption(
                                episodeTag = sample.episodeTag,
                                playbackGeneration = sample.playbackGeneration,
                                watchSession = sample.watchSession,
                                effectiveConfiguration = latestPersistedConfiguration,
                                hasSkippedIntro = false,
                                hasSkippedOutro = false,
                            )
                        }
                        // Checked before the passing update, using the effective configuration for
                        // this session.
                        logFitTrimmedOnce(
                            consumption = playbackConsumption,
                            progress = sample,
                        )
                        // Keeps the old record so an equality check can show whether
                        // consumptionAfterPassing set a new flag.
                        val previousConsumption = playbackConsumption
                        // Marks ranges the playhead has already passed as skipped, so
                        // decideSkipPlayback does not seek for them.
                        playbackConsumption = consumptionAfterPassing(playbackConsumption, sample)
                        val consumptionAdvanced = playbackConsumption != previousConsumption
                        // Saved after the passing update, so a later toggle works against the
                        // newest accepted position.
                        latestSample = sample
                        // Decides from the session's effective configuration and flags, not from
                        // the persisted configuration.
                        val decision = decideSkipPlayback(
                            configuration = playbackConsumption.effectiveConfiguration,
                            positionMillis = sample.positionMillis,
                            durationMillis = sample.durationMillis,
                            hasSkippedIntro = playbackConsumption.hasSkippedIntro,
                            hasSkippedOutro = playbackConsumption.hasSkippedOutro,
                        )
                        when (decision) {
                            SkipPlaybackDecision.None -> {
                                // When the session, the generation and the flags are all
                                // unchanged, no state is emitted. This keeps steady playback from
                                // producing a new state on every sample.
                                if (
                                    !sessionChanged &&
                                    !generationChanged &&
                                    !consumptionAdvanced
                                ) {
                                    return@withLock noChange()
                                }
                                val consumption = playbackConsumption
                                mutate {
                                    copy(
                                        effectiveConfiguration = consumption.effectiveConfiguration,
                                        currentEpisodeTag = consumption.episodeTag,
                                        currentPlaybackGeneration = consumption.playbackGeneration,
                                        currentWatchSession = consumption.watchSession,
                                        hasSkippedIntro = consumption.hasSkippedIntro,
                                        hasSkippedOutro = consumption.hasSkippedOutro,
                                    )
                                }
                            }
                            SkipPlaybackDecision.ResetInvalidConfiguration -> {
                                // Stored data is cleared only when the bad configuration is the
                                // persisted one. Otherwise, for example after a range edit that
                                // did not reach this session, only the session's effective
                                // configuration falls back to the default.
                                val shouldClearPersisted = latestPersistedConfiguration == playbackConsumption.effectiveConfiguration
                                if (shouldClearPersisted) {
                                    // A failed clear only shows a message. The persisted field
                                    // below is still set to the default either way.
                                    clearSkipConfigurationUseCase(videoId).onLeft {
                                        onMessage("跳过设置重置失败")
                                    }
                                    latestPersistedConfiguration = SkipConfiguration.default
                                }
                                // The session switches to the default configuration with both
                                // flags cleared.
                                playbackConsumption = playbackConsumption.copy(
                                    effectiveConfiguration = SkipConfiguration.default,
                                    hasSkippedIntro = false,
                                    hasSkippedOutro = false,
                                )
                                // The message tells whether the saved setting was reset or only
                                // this episode's setting was turned off.
                                onMessage(
                                    if (shouldClearPersisted) {
                                        "片头片尾设置已重置"
                                    } else {
                                        "本集跳过设置有误，已停用"
                                    },
                                )
                                val consumption = playbackConsumption
                                mutate {
                                    // configuration becomes the default only when the persisted
                                    // setting was cleared, and otherwise keeps its saved value.
                                    copy(
                                        configuration = latestPersistedConfiguration,
                                        effectiveConfiguration = consumption.effectiveConfiguration,
                                        currentEpisodeTag = consumption.episodeTag,
                                        currentPlaybackGeneration = consumption.playbackGeneration,
                                        currentWatchSession = consumption.watchSession,
                                        hasSkippedIntro = consumption.hasSkippedIntro,
                                        hasSkippedOutro = consumption.hasSkippedOutro,
                                    )
                                }
                            }
                            is SkipPlaybackDecision.SkipIntro -> {
                                // The flag is set before the seek, and while the lock is held no
                                // other sample can act on the intro in the meantime.
                                playbackConsumption = playbackConsumption.copy(
                                    hasSkippedIntro = true,
                                )
                                // Receives the sample's episode tag and generation with the
                                // target. A false result undoes the flag, so a later sample can
                                // try again.
                                val activated = onSeekTo(
                                    sample.episodeTag,
                                    sample.playbackGeneration,
                                    decision.targetPositionMillis,
                                )
                                if (!activated) {
                                    playbackConsumption = playbackConsumption.copy(
                                        hasSkippedIntro = false,
                                    )
                                } else {
                                    // The message is shown only when the seek was accepted.
                                    onMessage("已跳过片头")
                                }
                                val consumption = playbackConsumption
                                mutate {
                                    copy(
                                        effectiveConfiguration = consumption.effectiveConfiguration,
                                        currentEpisodeTag = consumption.episodeTag,
                                        currentPlaybackGeneration = consumption.playbackGeneration,
                                        currentWatchSession = consumption.watchSession,
                                        hasSkippedIntro = consumption.hasSkippedIntro,
                                        hasSkippedOutro = consumption.hasSkippedOutro,
                                    )
                                }
                            }
                            is SkipPlaybackDecision.SkipOutro -> {
                                // Mirrors the intro branch: flag first, then seek, and the flag is
                                // undone if the seek is refused.
                                playbackConsumption = playbackConsumption.copy(
                                    hasSkippedOutro = true,
                                )
                                val activated = onSeekTo(
                                    sample.episodeTag,
                                    sample.playbackGeneration,
                                    decision.targetPositionMillis,
                                )
                                if (!activated) {
                                    playbackConsumption = playbackConsumption.copy(
                                        hasSkippedOutro = false,
                                    )
                                } else {
                                    onMessage("即将跳过片尾")
                                }
                                val consumption = playbackConsumption
                                mutate {
                                    copy(
                                        effectiveConfiguration = consumption.effectiveConfiguration,
                                        currentEpisodeTag = consumption.episodeTag,
                                        currentPlaybackGeneration = consumption.playbackGeneration,
                                        currentWatchSession = consumption.watchSession,
                                        hasSkippedIntro = consumption.hasSkippedIntro,
                                        hasSkippedOutro = consumption.hasSkippedOutro,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves whatever key fitTrimmedLogKey returns, which may be unchanged, as the remembered
     * session.
     */
    private fun logFitTrimmedOnce(
        consumption: SkipPlaybackConsumption,
        progress: SkipPlaybackProgress,
    ) {
        val nextState = fitTrimmedLogKey(
            consumption = consumption,
            progress = progress,
            lastTrimmedLogKey = trimLoggedSession,
        )
        trimLoggedSession = nextState
    }

}

/**
 * Sets skip flags for ranges the playback has already moved past and never clears a flag. It
 * returns the input unchanged when both flags are set, the duration is not positive, or the ranges
 * are invalid.
 */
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
    // The larger of the current position and the resume target, so a pending resume jump counts.
    // With a fitted intro ending at 90_000, a position of 30_000 and a resume target of 120_000
    // give 120_000, which marks the intro as passed.
    val logicalPosition = maxOf(progress.positionMillis, progress.resumeTargetMillis)
    // Ranges are fitted to this episode's duration. Either side may be null, and a null side is
    // never flagged.
    val ranges = fitEpisode(config, progress.durationMillis)
    val flaggedIntro = ranges.intro?.let { logicalPosition >= it.last } ?: false
    val flaggedOutro = ranges.outro?.let { logicalPosition >= it.last } ?: false
    // A copy is returned only when a flag newly turns on, so the collector's equality check sees a
    // change only in that case.
    if ((flaggedIntro && !consumption.hasSkippedIntro) || (flaggedOutro && !consumption.hasSkippedOutro)) {
        return consumption.copy(
            hasSkippedIntro = consumption.hasSkippedIntro || flaggedIntro,
            hasSkippedOutro = consumption.hasSkippedOutro || flaggedOutro,
        )
    }
    return consumption
}

/**
 * Updates the session record after a save, reacting only to a change in isEnabled. When that flag
 * is the same, the input comes back as is, so a saved range edit does not alter the current
 * session's effective configuration. A new session then takes it from the persisted configuration.
 */
internal fun consumptionAfterToggle(
    consumption: SkipPlaybackConsumption,
    configuration: SkipConfiguration,
    progress: SkipPlaybackProgress?,
): SkipPlaybackConsumption {
    if (consumption.effectiveConfiguration.isEnabled == configuration.isEnabled) {
        return consumption
    }
    // Disabling keeps the session's current ranges and flags and only switches isEnabled off.
    if (!configuration.isEnabled) {
        return consumption.copy(
            effectiveConfiguration = consumption.effectiveConfiguration.copy(isEnabled = false),
        )
    }
    // The last sample is used only if it belongs to this episode tag and watch session and has a
    // positive duration. Otherwise no range is counted as entered.
    val logicalPosition = progress
        ?.takeIf { it.episodeTag == consumption.episodeTag && it.watchSession == consumption.watchSession }
        ?.takeIf { it.durationMillis > 0 }
    // Fitted against the new configuration. Unlike consumptionAfterPassing, the checks below use
    // positionMillis alone, without the resume target.
    val ranges = logicalPosition?.let { fitEpisode(configuration, it.durationMillis) }
    // A range the playhead is already inside when skipping is enabled counts as skipped.
    val aliveIntro = logicalPosition != null && ranges != null &&
        ranges.intro?.let { it.first <= logicalPosition.positionMillis && logicalPosition.positionMillis < it.last } == true
    // For example, with a fitted outro running from 1_300_000 to 1_400_000 and a position of
    // 1_350_000, the check is true, so the outro is marked as skipped.
    val aliveOutro = logicalPosition != null && ranges != null &&
        ranges.outro?.let { it.first <= logicalPosition.positionMillis && logicalPosition.positionMillis < it.last } == true
    // Enabling installs the new configuration whole. Flags are only ever added, never cleared,
    // here.
    return consumption.copy(
        effectiveConfiguration = configuration,
        hasSkippedIntro = consumption.hasSkippedIntro || aliveIntro,
        hasSkippedOutro = consumption.hasSkippedOutro || aliveOutro,
    )
}

private val SkipLogger = logger("SkipStateMachine")

/**
 * Returns the session key to remember. The same key, or a duration that is not positive, returns
 * the old key, so the check waits until a positive duration arrives.
 */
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
    // A disabled or invalid configuration still settles the session without logging, so that
    // session is not checked again even if skipping is enabled later.
    if (!config.isEnabled || !config.hasValidRanges) {
        return key
    }
    val ranges = fitEpisode(config, progress.durationMillis)
    if (ranges.trimmedForMainContent) {
        // Names what fitting dropped to leave room for the main content. When the drop flags are
        // false it falls through to outro.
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

/**
 * Builds the message shown after a point is set from the current position. The time is included
 * only when the value was not adjusted automatically.
 */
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
        // Converts the seconds to milliseconds for the shared duration formatter, so 95 seconds is
        // passed as 95_000.
        val time = formatDurationMs(seconds * 1000L)
        "已设$label $time"
    }
}

/**
 * Starts this machine as a child each time the episode enters its Active state. Skip updates are
 * forwarded to it, and each of its states is written back into Active.skip.
 */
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
            // Built from the Active snapshot at entry, so videoId and the starting skip state come
            // from the episode state at that moment.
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
            // Only UpdateSkipConfiguration is forwarded. Every other action maps to null.
            eu?.let { SkipAction.UpdateConfiguration(it.update) }
        },
    ) { state, skipState ->
        state.mutate { copy(skip = skipState) }
    }
}
