/*
 * Runs the playback part of the episode machine inside a minimal host and follows one start tap to
 * either Playing or an error state. Repositories are reflection proxies that answer only the calls
 * this path needs and throw on any other. Source preparation is a subclass that records each
 * prepared key and returns a ready source or a chosen error. run installs
 * startPlaybackStateMachineForActive in the host's spec for the Active state, dispatches
 * StartPlayback and waits for the first Playing or Error playback. It then passes that state, the
 * playables sent to onPlay and the source subclass to each check. The last test calls
 * decidePlaybackRecovery directly to pin the retry rule behind the source error case.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveInitialSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.SwitchQualityUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.PipState
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The playback child machine driven through the active episode state, from a start tap to playing or an error page. */
class PlaybackStateMachineTest {
    /**
     * Builds a java.lang.reflect.Proxy for interface T whose every call, including toString,
     * equals and hashCode, is answered by method name alone. Arguments are ignored, and T must be
     * an interface or Proxy rejects it.
     */
    private inline fun <reified T : Any> answering(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name)
        } as T

    /**
     * Answers history lookups with empty results and saving with success; any other method throws,
     * so an unexpected repository call fails the test as an exception.
     */
    private val history: PlayHistoryRepository = answering { name ->
        when (name) {
            "getHistoryByVideo" -> null.right()
            "peekCachedCloudHistory" -> null
            "savePlayHistory" -> Unit.right()
            else -> error("not used: $name")
        }
    }
    /**
     * Login state is a flow fixed at LoggedOut; nothing else on this repository may be called.
     */
    private val loggedOut: AuthRepository = answering { name ->
        if (name == "getLoginState") MutableStateFlow<LoginState>(LoginState.LoggedOut) else error("not used: $name")
    }
    /**
     * This and the next three repositories must never be touched on these paths; any call throws
     * with the method name.
     */
    private val playerConfig: PlayerConfigRepository = answering { name -> error("not used: $name") }
    private val playerSelection: PlayerSelectionRepository = answering { name -> error("not used: $name") }
    private val cachedPlay: CachedPlayRepository = answering { name -> error("not used: $name") }
    private val resolveRepository: PlaybackResolveRepository = answering { name -> error("not used: $name") }

    private val selection = EpisodeSelection(playerCode = "line1", episodeName = "第1集", episodeNum = 1)
    /**
     * The same playable is both the only quality option and the current one, so what onPlay
     * receives can be compared to it by equality.
     */
    private val playable = Playable.Remote("http://127.0.0.1/media/v1/1.wav", emptyMap())
    private val source = ResolvedPlaySource(
        qualityOptions = listOf(ResolvedQualityOption(quality = VideoQuality("720p"), playUrl = playable.url)),
        selectedQualityIndex = 0,
        currentPlayable = playable,
    )

    /** Prepares a ready source, or fails with [prepareError]. */
    private inner class Sources(private val prepareError: PlaybackError?) : ResolvePlaySourceUseCase(
        QualitySelectionHelper(playerConfig),
        PlayUrlResolveUseCase(),
        resolveRepository,
        GetLocalEpisodeCacheUseCase(cachedPlay),
        cachedPlay,
        luaPrewarm = {},
    ) {
        // Keys in call order; its size counts prepare attempts, including a retry.
        val prepared = mutableListOf<EpisodeKey>()

        override suspend fun prepare(
            catalog: PlayCatalog,
            key: EpisodeKey,
            quality: VideoQuality?,
            trialBypass: Boolean,
        ): Either<PlaybackError, PreparedPlaySource> {
            prepared += key
            // With no error set, every call returns the same ready source; catalog, quality and
            // trialBypass are ignored.
            return prepareError?.left() ?: PreparedPlaySource.Ready(source).right()
        }
    }

    /**
     * Factory whose init sets the Active state as the initial state and then runs the child block,
     * so the spec it declares is in place before launchIn.
     */
    private class Host(active: EpisodeState.Active, child: FlowReduxStateMachineFactory<EpisodeState, EpisodeAction>.() -> Unit) :
        FlowReduxStateMachineFactory<EpisodeState, EpisodeAction>() {
        init {
            initializeWith { active }
            child()
        }
    }

    private fun run(prepareError: PlaybackError?, check: suspend (EpisodeState.Active, List<Playable>, Sources) -> Unit) = runBlocking {
        val sources = Sources(prepareError)
        val plays = mutableListOf<Playable>()
        // Empty catalog: no players, no episodes and no available lines.
        val catalog = PlayCatalogUiModel("v1", emptyList(), emptyMap(), emptyList())
        // Playback starts Idle but already holds the selection, so StartPlayback has a selection
        // to start from.
        val active = EpisodeState.Active(
            videoId = "v1",
            screenMode = ScreenMode.NarrowNormal,
            danmaku = DanmakuState(),
            pip = PipState(),
            playback = PlaybackState.Idle(selection = selection),
        )
        val host = Host(active) {
            spec {
                inState<EpisodeState.Active> {
                    // onPlay records each playable and returns the list size as its result. The
                    // preload and cache hooks return nothing and the seek hooks return Confirmed,
                    // so no preloaded or cached playable is offered.
                    startPlaybackStateMachineForActive(
                        resolveInitialSelectionUseCase = ResolveInitialSelectionUseCase(history),
                        resolvePlaySourceUseCase = sources,
                        switchQualityUseCase = SwitchQualityUseCase(playerConfig),
                        reportPlaybackProgressUseCase = ReportPlaybackProgressUseCase(history, playerSelection),
                        resolveContinueWatchingUseCase = ResolveContinueWatchingUseCase(history, loggedOut),
                        getUiCatalog = { catalog },
                        onPlay = { _, _, p -> plays += p; plays.size.toLong() },
                        onResumePreloaded = { _, _ -> 0L },
                        getLoadedPlayable = { _, _ -> null },
                        getCachedResolvedSource = { _, _ -> null },
                        cacheResolvedSource = { _, _, _ -> },
                        onInvalidatePreloadCache = {},
                        onSkipTo = {},
                        onContinueWatchingSeek = { SeekConfirmationResult.Confirmed },
                        onCoordinatedPlaybackSeek = { SeekConfirmationResult.Confirmed },
                        onGetCurrentPosition = { 0L },
                    )
                }
            }
        }
        // Cancelled in finally so the machine stops even when a check fails.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val machine = host.launchIn(scope)
            machine.dispatch(EpisodeAction.StartPlayback)
            // The predicate only matches Active states, so the cast holds; a playback that never
            // settles fails here instead of hanging.
            val settled = withTimeout(10_000L) {
                machine.state.first { state ->
                    val playback = (state as? EpisodeState.Active)?.playback
                    playback is PlaybackState.Playing || playback is PlaybackState.Error
                } as EpisodeState.Active
            }
            check(settled, plays, sources)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun startTapPreparesTheSourceAndPlaysIt() = run(prepareError = null) { settled, plays, sources ->
        val playing = settled.playback as PlaybackState.Playing
        assertEquals(selection, playing.selection)
        // onPlay is called exactly once, with the prepared playable.
        assertEquals(listOf<Playable>(playable), plays)
        assertEquals(playable, playing.currentPlayable)
        // Prepared once, with the key derived from the selection and video v1.
        assertEquals(listOf(selection.toEpisodeKey("v1")), sources.prepared)
    }

    @Test
    fun unavailableEpisodeEndsOnTheUnavailablePage() = run(
        prepareError = PlaybackError.Availability.NoAvailableSelection,
    ) { settled, plays, _ ->
        val error = settled.playback as PlaybackState.Error.Unavailable
        assertEquals(selection, error.selection)
        // The error page carries the domain error's own message.
        assertEquals(PlaybackError.Availability.NoAvailableSelection.message, error.message)
        assertTrue(plays.isEmpty())
    }

    @Test
    fun membersOnlyRefusalEndsOnTheMemberPrompt() = run(
        prepareError = PlaybackError.MembershipRequired(PlaybackMembershipRequirement.Unknown, "会员专享"),
    ) { settled, _, _ ->
        assertTrue(settled.playback.toString(), settled.playback is PlaybackState.Error.VipRequired)
    }

    @Test
    fun failedPrepareIsPreparedOnceMoreThenEndsOnTheSourceErrorPage() = run(
        prepareError = PlaybackError.Load.SourcesFailed("x"),
    ) { settled, plays, sources ->
        assertTrue(settled.playback is PlaybackState.Error.Source)
        // One retry after the first failure, then the source error; this matches the
        // decidePlaybackRecovery rule checked below.
        assertEquals(2, sources.prepared.size)
        assertTrue(plays.isEmpty())
    }

    @Test
    fun loadFailureIsRetriedOnceAndOfflineFailsAtOnce() {
        val offline = PlaybackError.Generic(GenericError.Network.DNS)
        val context = RecoveryContext(appForeground = true)
        val offlineDecision = decidePlaybackRecovery(PlaybackFailure.Resolve(offline), context)
        // A DNS failure counts as offline and fails at once as a source error with offline set.
        assertTrue(offlineDecision is RecoveryDecision.Fail.Source && offlineDecision.offline)
        val loadFailed = PlaybackError.Load.SourcesFailed("x")
        // A load failure gets one resolve retry while resolveRetried is false.
        assertEquals(RecoveryDecision.ResolveRetry(), decidePlaybackRecovery(PlaybackFailure.Resolve(loadFailed), context))
        // Once resolveRetried is true, the same failure ends as a source error.
        assertTrue(
            decidePlaybackRecovery(PlaybackFailure.Resolve(loadFailed), context.copy(resolveRetried = true)) is RecoveryDecision.Fail.Source,
        )
    }
}
