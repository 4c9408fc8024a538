/*
 * Brings up the member prompt and checks both of its exits. memberPrompt sets the graph's refusal
 * to MembershipRequired, loads v1, waits for a confirmed selection, starts playback and waits for
 * VipRequired. The first test clears the refusal and emits a membership change, then expects
 * Playing. The second sends OpenVipExchange and expects a Generic login event on the overlay
 * registered before each test.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.coroutines.OnceSlot
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Before
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** A member-only episode shows the member prompt: a membership gained on the page plays it, a guest's member button leads to sign-in. */
class EpisodeMemberPromptTest : EpisodeViewModelTestGraph() {
    private val loginOverlay = LoginOverlay()

    /**
     * Registers this test's overlay so the page sends its login events to the instance the test
     * inspects.
     */
    @Before
    fun overlay() = loadKoinModules(module { single { loginOverlay } })

    private suspend fun memberPrompt(vm: EpisodeViewModel) {
        // Every playback request from here on is refused with MembershipRequired until refusal is
        // reset.
        refusal = PlaybackError.MembershipRequired(PlaybackMembershipRequirement.Unknown, "开通会员即可观看")
        vm.onAction(EpisodeAction.Load("v1"))
        withTimeout(10_000L) {
            vm.state.first { val active = it as? EpisodeState.Active; active?.playCatalog is PlayCatalogState.Success && (active?.playback as? PlaybackState.Idle)?.let { idle -> idle.selection != null && !idle.provisionalSelection } == true }
        }
        // StartPlayback is sent only after the selection is confirmed, so the refusal is what
        // makes the state VipRequired.
        vm.onAction(EpisodeAction.StartPlayback)
        withTimeout(10_000L) { vm.state.first { (it as? EpisodeState.Active)?.playback is PlaybackState.Error.VipRequired } }
    }

    @Test
    fun aMembershipGainedOnThePagePlaysTheEpisode() = runBlocking {
        val vm = EpisodeViewModel()
        memberPrompt(vm)

        // Clearing the refusal comes before the change is emitted, so a replay caused by the
        // change can succeed.
        refusal = null
        membershipChanges.emitChange()

        withTimeout(10_000L) { vm.state.first { (it as? EpisodeState.Active)?.playback is PlaybackState.Playing } }
        // Makes runBlocking return Unit, so the test method is void as JUnit 4 requires.
        Unit
    }

    @Test
    fun aGuestsMemberButtonLeadsToSignIn() = runBlocking {
        val vm = EpisodeViewModel()
        memberPrompt(vm)

        vm.onAction(EpisodeAction.OpenVipExchange)

        // Reads the overlay's private slot by reflection to find the login event.
        val slot = OnceOverlay::class.java.getDeclaredField("slot").apply { isAccessible = true }.get(loginOverlay) as OnceSlot<*>
        withTimeout(10_000L) { slot.current.filterIsInstance<LoginEvent.Generic>().first() }
        Unit
    }
}
