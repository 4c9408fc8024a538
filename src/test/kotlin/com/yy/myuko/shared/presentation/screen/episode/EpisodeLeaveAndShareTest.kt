package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The page's back asks the screen to leave; its share hands the screen the film's title and its link; the member
 * prompt's button opens the membership exchange.
 */
class EpisodeLeaveAndShareTest : EpisodeViewModelTestGraph() {
    @Test
    fun backLeavesThePage() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        val effect = async(start = CoroutineStart.UNDISPATCHED) { vm.sideEffects.first { it is EpisodeEffect.NavigateBack } }
        vm.onAction(EpisodeAction.NavigateBack)

        assertEquals(EpisodeEffect.NavigateBack, withTimeout(10_000L) { effect.await() })
    }

    @Test
    fun shareCarriesTheFilmAndItsEpisode() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        val effect = async(start = CoroutineStart.UNDISPATCHED) { vm.sideEffects.first { it is EpisodeEffect.Share } }
        vm.onAction(EpisodeAction.Share)

        assertEquals(EpisodeEffect.Share("片名", "《片名》 myuko://video/v1/1"), withTimeout(10_000L) { effect.await() })
    }

    @Test
    fun theMemberPromptOpensTheMembershipExchange() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        val effect = async(start = CoroutineStart.UNDISPATCHED) { vm.sideEffects.first { it is EpisodeEffect.ShowVipExchange } }
        vm.onAction(EpisodeAction.OpenVipExchange)

        assertEquals(EpisodeEffect.ShowVipExchange(preferredLevelId = null), withTimeout(10_000L) { effect.await() })
    }
}
