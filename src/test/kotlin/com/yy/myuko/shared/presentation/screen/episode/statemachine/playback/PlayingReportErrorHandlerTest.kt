/*
 * Starts a PlaybackStateMachine already Playing 1080p of episode 1 on line1, dispatches one
 * ReportPlaybackError and checks the first Error state it reaches. Almost every collaborator is a
 * no-op lambda, a fixed answer or a proxy that throws on any call, so a test passes only if
 * handling that error needs none of the throwing ones. The observable effects are the onStopPlayer
 * calls, kept as num:name strings, and the DecodeCapabilityFailureMemory; run hands both to each
 * check with the settled state. Network and foreground are reported up, software decode and
 * mid-play line switching are off, and nextLineCode returns null, so the machine has no other line
 * or decoder to turn to.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveInitialSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.SwitchQualityUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A player error while playing, through the playback machine's Playing state. */
class PlayingReportErrorHandlerTest {
    /**
     * Line line1, episode 1 named 第1集; stop entries are built from this number and name.
     */
    private val selection = EpisodeSelection(playerCode = "line1", episodeName = "第1集", episodeNum = 1)

    /**
     * One remote Direct, non-trial option per quality code; the url is built from the code, so
     * option 1080p matches the playable in the Playing state.
     */
    private fun option(code: String) = QualityOptionUiModel(
        quality = VideoQualityUi(code),
        playUrl = "https://media.example/$code.m3u8",
        headers = emptyMap(),
        isLocal = false,
        localPartId = null,
        urlExpiresAtEpochMs = null,
        parseMode = ResolvedParseMode.Direct,
        isTrial = false,
        exchangedAtEpochMs = null,
        scriptFromExchange = null,
    )

    /**
     * Proxy for interface T that throws on every call, Object methods included, naming the method
     * in the message.
     */
    private inline fun <reified T : Any> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            error("not used here: ${method.name}")
        } as T

    /**
     * A player error with every special flag off except renderedBeforeFailure. The resume point is
     * 12_000 ms into a 1_440_000 ms (24 minute) item, and only message, kind and the two flags
     * vary between tests.
     */
    private fun playerError(
        message: String,
        kind: PlayerErrorKind?,
        decodeCapabilityExceeded: Boolean = false,
        renderedBeforeFailure: Boolean = true,
    ) = PlaybackAction.ReportPlaybackError(
        message = message,
        kind = kind,
        resumePositionMs = 12_000L,
        decoderReclaimDelayMs = null,
        httpStatusCode = null,
        decodeCapabilityExceeded = decodeCapabilityExceeded,
        networkHold = null,
        startupTimeoutBeforeFirstFrame = false,
        slowBlockRepeat = false,
        renderedBeforeFailure = renderedBeforeFailure,
        failedQualityLabel = null,
        decoderSideFailure = false,
        mediaLibMissing = false,
        tailLost = false,
        sourceFailing = false,
        bufferTimeoutAfterFirstFrame = false,
        mediaDurationMs = 1_440_000L,
        manifestInvalid = false,
        stallRecoveryExhausted = false,
    )

    /**
     * Builds the machine around the given Playing state, dispatches report once and waits up to
     * five seconds for any Error state.
     */
    private fun run(
        report: PlaybackAction.ReportPlaybackError,
        check: (PlaybackState, List<String>, DecodeCapabilityFailureMemory) -> Unit,
    ) = runBlocking {
        // Thread-safe because onStopPlayer runs on the machine's dispatcher while the check reads
        // the list afterwards.
        val stopped = CopyOnWriteArrayList<String>()
        // A fresh memory per run, so a line marked failed can only come from the report in this
        // run.
        val failures = DecodeCapabilityFailureMemory()
        val playerConfig = unused<PlayerConfigRepository>()
        val history = unused<PlayHistoryRepository>()
        val cached = unused<CachedPlayRepository>()
        // firstFrameRendered is true, so the error arrives after playback had started showing
        // frames.
        val playing = PlaybackState.Playing(
            selection = selection,
            qualityOptions = listOf(option("1080p")),
            selectedQualityIndex = 0,
            currentPlayable = Playable.Remote("https://media.example/1080p.m3u8", emptyMap()),
            firstFrameRendered = true,
        )
        // Both position callbacks answer 12_000 ms, the same as the report's resume position, so
        // these values agree whichever one the machine uses for the retry point.
        val machine = PlaybackStateMachine(
            videoId = "v1",
            title = "Film",
            coverUrl = "",
            uiCatalog = PlayCatalogUiModel("v1", emptyList(), emptyMap(), listOf("line1")),
            resolveInitialSelectionUseCase = ResolveInitialSelectionUseCase(history),
            resolvePlaySourceUseCase = ResolvePlaySourceUseCase(
                QualitySelectionHelper(playerConfig),
                PlayUrlResolveUseCase(),
                unused<PlaybackResolveRepository>(),
                GetLocalEpisodeCacheUseCase(cached),
                cached,
            ),
            switchQualityUseCase = SwitchQualityUseCase(playerConfig),
            reportPlaybackProgressUseCase = ReportPlaybackProgressUseCase(history, unused<PlayerSelectionRepository>()),
            resolveContinueWatchingUseCase = ResolveContinueWatchingUseCase(history, unused<AuthRepository>()),
            playbackDiagnosticSessionStore = PlaybackDiagnosticSessionStore(),
            onPlaybackDiagnosticFailure = { _, _ -> },
            toaster = unused<Toaster>(),
            isPreloadEnabled = { false },
            autoQualityCapRank = { 1080 },
            autoQualityEnabled = { false },
            sameEpisodeReexchangeFree = { false },
            isDetailRemoteConfirmed = { true },
            decodeCapabilityFailures = failures,
            onStallPromptSwitchFailed = { _ -> },
            onQualityStartResolved = { _ -> },
            onPauseAllPlayersExcept = { _, _ -> },
            onPausePlayer = { _, _ -> },
            onStopPlayer = { name, num -> stopped += "$num:$name" },
            probeDecodeFalseAlarm = { _, _ -> null },
            onPlaybackDiagnosticSessionRequired = { _ -> },
            onPreRollGateActive = { _ -> },
            awaitIncentivePromptCleared = { },
            onApplyPlayerSettings = { _, _ -> },
            onPlay = { _, _, _ -> 1L },
            softwareDecodeAvailable = { false },
            isSoftwareDecodeRetryEnabled = { false },
            softwareDecodeMaxHeight = { 0 },
            isLowDeviceTier = { false },
            softwareDecodeBufferAheadMs = { null },
            isMidPlayLineSwitchEnabled = { false },
            onForceSoftwareDecodeOnce = { _, _ -> },
            onSoftwareDecodeOverCapOnce = { _, _ -> },
            onHoldFrameForReopen = { _, _ -> },
            onPrewarmSoftwareDecode = { _, _, _ -> },
            onHoldFrameForOfflineWait = { _, _ -> },
            onStartupSpeedHoldOnce = { _, _ -> },
            lowThroughputReopenQuality = { _, _, _, _ -> null },
            onStartupPlan = { _, _ -> },
            onSeamlessQualitySwitch = { _, _, _, _, _ -> null },
            onQualityRelay = { _, _, _ -> kotlin.error("not used here") },
            onAbortQualityRelay = { _ -> },
            mapQualityResumePosition = { _, _, currentMs -> currentMs },
            awaitQualitySwitchFirstFrame = { _ -> true },
            playbackTransferProbe = { null },
            onQualitySwitchTimeout = { _, _, _, _ -> },
            onQualityCharged = { _ -> },
            onQualityExchangeFallback = { _ -> },
            onResumePreloaded = { _, _ -> 0L },
            getLoadedPlayable = { _, _ -> null },
            awaitInFlightPreload = { _, _ -> null },
            awaitAdjacentResolve = { _, _ -> false },
            isFullScreenAdOnScreen = { false },
            getCachedResolvedSource = { _, _ -> null },
            getPrefetchedQualities = { _, _ -> null },
            getQualitiesOnlyPrefetch = { _ -> null },
            cacheResolvedSource = { _, _, _ -> },
            onInvalidatePreloadCache = { },
            onInvalidatePreloadForQuality = { _, _, _ -> },
            isPreloadedPlayerErrored = { _, _ -> false },
            onDiscardStalePreloaded = { _, _ -> },
            warmPrefetchedPreload = { _, _, _ -> false },
            onPrefetchWarmSettled = { _, _, _ -> },
            onSkipTo = { _ -> },
            onContinueWatchingSeek = { _ -> kotlin.error("not used here") },
            shouldSeekPastIntroFromStart = { _ -> false },
            onCoordinatedPlaybackSeek = { _ -> kotlin.error("not used here") },
            isCoordinatedPlaybackSessionCurrent = { _ -> false },
            onGetCurrentPosition = { 12_000L },
            onGetRecoveryPosition = { 12_000L },
            isPlayerPaused = { false },
            onVipRequired = { _ -> },
            onLoginRequired = { _ -> },
            onLoginRetryFinished = { _ -> },
            onFullPlaybackFinished = { },
            onReplayFinished = { _, _ -> false },
            requestNextSeason = { null },
            onCatalogEndReached = { },
            playback = playing,
            initialEpisodeNum = 1,
            initialEpisodeName = "第1集",
            initialPlayerCode = "line1",
            initialPlayPositionMs = null,
            initialQuality = null,
            playbackAccessRevalidationEvents = emptyFlow(),
            gate = null,
            exemption = null,
            isCodecLineSwitched = { false },
            slowStartStepLedger = SlowStartStepLedger(),
            stallExhaustReopenLedger = StallExhaustReopenBook(),
            nextLineCode = { null },
            resolveOfflineCachedPlayer = { _, _ -> null },
            onSwitchToOfflineCachedPlayer = { _ -> },
            isNetworkOnline = { true },
            isAppForeground = { true },
            onLineBroken = { _ -> },
            isResolveLineRecoveryEnabled = { false },
            port = null,
            preRollWarmPort = null,
            adGatePassedLedger = AdGatePassedLedger(),
            autoSwitchAdWatchdogBackoff = AutoSwitchAdWatchdogBackoff(),
            resolveTerminalRetryQuota = ResolveTerminalRetryQuota(),
        )
        // SupervisorJob keeps one failing child coroutine from cancelling the machine's other work
        // in the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val running = machine.launchIn(scope)
            // The machine starts in the given Playing state, so the report is handled from there.
            running.dispatchAction(report)
            // The first Error state ends the wait; any states before it are skipped.
            val after = withTimeout(5_000L) { running.state.first { it is PlaybackState.Error } }
            check(after, stopped, failures)
        } finally {
            // Cancelled in finally so the machine stops even when the check throws.
            scope.cancel()
        }
    }

    /**
     * An Unknown error after frames were shown, with the network up, ends as a playback error that
     * keeps a retry point and an automatic reopen.
     */
    @Test
    fun unknownErrorWithNetworkFailsPlaybackAndArmsReopenAtTheErrorPosition() = run(
        playerError("播放失败，点击重试", PlayerErrorKind.Unknown),
    ) { state, stopped, _ ->
        val failed = state as PlaybackState.Error.Playback
        assertEquals("播放失败，点击重试", failed.message)
        // Retry starts from 12_000 ms, the point where the error was reported.
        assertEquals(12_000L, failed.retryContext.startWith)
        assertNotNull(failed.autoReopen)
        // The reopen targets the same 1080p playable that was playing.
        assertEquals(Playable.Remote("https://media.example/1080p.m3u8", emptyMap()), failed.autoReopen!!.playable)
        // The failed player is stopped once, logged as 1:第1集.
        assertEquals(listOf("1:第1集"), stopped)
    }

    /**
     * A decode failure that exceeds device capability before any frame, with software decode off
     * and no next line, ends as a source error.
     */
    @Test
    fun decodeFailureWithNoOtherWayFailsAsUnsupportedAndRecordsTheLine() = run(
        playerError("decoder init failed", PlayerErrorKind.Decode, decodeCapabilityExceeded = true, renderedBeforeFailure = false),
    ) { state, stopped, failures ->
        val failed = state as PlaybackState.Error.Source
        // The source error carries a fixed message saying the device does not support this
        // source's format.
        assertEquals("当前设备不支持该片源规格", failed.message)
        // The memory is keyed by line code and quality label, so line1 at 1080p is now marked
        // failed.
        assertTrue(failures.isFailed("line1", "1080p"))
        // The player is stopped once here as well.
        assertEquals(listOf("1:第1集"), stopped)
    }
}
