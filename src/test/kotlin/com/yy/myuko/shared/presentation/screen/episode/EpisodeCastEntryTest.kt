/*
 * Tests the cast action of EpisodeViewModel for a signed-in user and for a guest. Koin gets an
 * auth proxy backed by the test's login flow, a cast resolver that always returns one 720p source
 * at the graph's url, and the same LoginOverlay instance the test keeps. A signed-in tap should
 * emit NavigateToCast and leave a prepared request on the CastPlaybackSession. A guest's tap
 * should first raise a CastRequired login prompt, then go on to the cast page once the login state
 * becomes signed in.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.right
import com.yy.myuko.core.coroutines.OnceSlot
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.domain.cast.usecase.ResolveCastQueueMediaUseCase
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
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

/** A cast tap on the playing episode, by a signed-in user or by a guest who signs in from the login prompt: the episode is resolved for the TV, prepared on the cast session and the cast page opens on it. */
class EpisodeCastEntryTest : EpisodeViewModelTestGraph() {
    /**
     * Shared login state: the guest test sets it to LoggedOut before building the model, and later
     * flips it back.
     */
    private val login = MutableStateFlow<LoginState>(LoginState.LoggedIn("u1"))
    /**
     * The test holds the same overlay instance it gives Koin, so it can read the login prompt the
     * model raises.
     */
    private val loginOverlay = LoginOverlay()

    @Before
    fun signIn() {
        val signedIn: AuthRepository = answering { name ->
            when (name) {
                "getLoginState", "getLoginStateFlow", "loginState" -> login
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
        // Registered before each test, so every model built here resolves these three.
        loadKoinModules(module {
            single<AuthRepository> { signedIn }
            single<CastQueueMediaResolver> { resolver }
            single { loginOverlay }
        })
    }

    @Test
    fun theCastTapOpensTheCastPageOnTheEpisodeFromWhereThePhoneIs() = runBlocking {
        val vm = EpisodeViewModel()
        // Cast is offered from the start, before any episode plays.
        assertTrue(vm.state.value.isCastAvailable)
        playFirstEpisode(vm)
        (vm.activePlayer.value as RecordingPlayer).currentPositionMillis.value = 42_000L
        // Starts collecting undispatched, so the subscription to side effects exists before Cast
        // is sent.
        val navigation = async(start = CoroutineStart.UNDISPATCHED) {
            vm.sideEffects.filterIsInstance<EpisodeEffect.NavigateToCast>().first()
        }

        // The tap must travel through resolve and prepare before the navigation effect arrives.
        vm.onAction(EpisodeAction.Cast)

        val effect = withTimeout(10_000L) { navigation.await() }
        // Looks up the prepared request by the effect's session id; !! fails the test if nothing
        // was prepared.
        val prepared = GlobalContext.get().get<CastPlaybackSession>().preparedRequest(effect.sessionId)!!
        assertEquals(url, effect.videoUrl)
        assertEquals(url, prepared.media.url)
        // The 42 s set on the phone's player before the tap becomes the TV's start position.
        assertEquals(42_000L, prepared.media.startPositionMillis)
        assertEquals("第1集", prepared.queue?.episodeName)
        // The pending cast request is cleared once navigation has been emitted.
        assertEquals(null, (vm.state.value as EpisodeState.Active).castRequest)
    }

    @Test
    fun aGuestsCastGoesOnToTheCastPageOnceSignedIn() = runBlocking {
        login.value = LoginState.LoggedOut
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val navigation = async(start = CoroutineStart.UNDISPATCHED) {
            vm.sideEffects.filterIsInstance<EpisodeEffect.NavigateToCast>().first()
        }
        vm.onAction(EpisodeAction.Cast)
        // Reads OnceOverlay's private "slot" field by reflection to see the event currently shown;
        // renaming that field breaks this line.
        val slot = OnceOverlay::class.java.getDeclaredField("slot").apply { isAccessible = true }.get(loginOverlay) as OnceSlot<*>
        // The guest's tap shows a CastRequired prompt rather than navigating.
        val prompt = withTimeout(10_000L) { slot.current.filterIsInstance<LoginEvent.CastRequired>().first() }

        // The prompt's login request comes first, and only then does the state turn signed in,
        // which lets the held cast go on.
        prompt.onLoginRequested()
        login.value = LoginState.LoggedIn("u1")

        val effect = withTimeout(10_000L) { navigation.await() }
        assertEquals(url, effect.videoUrl)
        // After the resumed cast navigates, no cast request is left pending.
        assertEquals(null, (vm.state.value as EpisodeState.Active).pendingCastRequest)
    }
}
