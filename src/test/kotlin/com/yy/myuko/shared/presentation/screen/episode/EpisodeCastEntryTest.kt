package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.right
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.domain.cast.usecase.ResolveCastQueueMediaUseCase
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** A signed-in user's cast tap on the playing episode: the episode is resolved for the TV, prepared on the cast session and the cast page opens on it. */
class EpisodeCastEntryTest : EpisodeViewModelTestGraph() {
    @Before
    fun signIn() {
        val signedIn: AuthRepository = answering { name ->
            when (name) {
                "getLoginState", "getLoginStateFlow", "loginState" -> MutableStateFlow<LoginState>(LoginState.LoggedIn("u1"))
                else -> error("not used: $name")
            }
        }
        // The cast line resolves the episode's source as the phone's does.
        val resolver = ResolveCastQueueMediaUseCase(
            playSource = { _, _ ->
                ResolvedPlaySource(
                    qualityOptions = listOf(ResolvedQualityOption(quality = VideoQuality("720p"), playUrl = url)),
                    selectedQualityIndex = 0,
                    currentPlayable = playable,
                ).right()
            },
            continueWatching = { null },
        )
        loadKoinModules(module {
            single<AuthRepository> { signedIn }
            single<CastQueueMediaResolver> { resolver }
        })
    }

    @Test
    fun theCastTapOpensTheCastPageOnTheEpisodeFromWhereThePhoneIs() = runBlocking {
        val vm = EpisodeViewModel()
        assertTrue(vm.state.value.isCastAvailable)
        playFirstEpisode(vm)
        (vm.activePlayer.value as RecordingPlayer).currentPositionMillis.value = 42_000L
        val navigation = async(start = CoroutineStart.UNDISPATCHED) {
            vm.sideEffects.filterIsInstance<EpisodeEffect.NavigateToCast>().first()
        }

        vm.onAction(EpisodeAction.Cast)

        val effect = withTimeout(10_000L) { navigation.await() }
        val prepared = GlobalContext.get().get<CastPlaybackSession>().preparedRequest(effect.sessionId)!!
        assertEquals(url, effect.videoUrl)
        assertEquals(url, prepared.media.url)
        assertEquals(42_000L, prepared.media.startPositionMillis)
        assertEquals("第1集", prepared.queue?.episodeName)
        assertEquals(null, (vm.state.value as EpisodeState.Active).castRequest)
    }
}
