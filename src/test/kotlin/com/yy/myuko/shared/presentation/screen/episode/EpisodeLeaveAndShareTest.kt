/*
 * Checks the effects the page sends for back, share and the membership exchange. Each test plays
 * the first episode, starts collecting sideEffects with an UNDISPATCHED async before it sends the
 * action, and awaits the first matching effect within 10 s. The membership test first loads a
 * signed-in login state into Koin.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/**
 * The page's back asks the screen to leave; its share hands the screen the film's title and its link; the member
 * prompt's button and a member-only danmaku skin open the membership exchange for a signed-in user.
 */
class EpisodeLeaveAndShareTest : EpisodeViewModelTestGraph() {
    @Test
    fun backLeavesThePage() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        // The collector is running before onAction, so an effect emitted at once is not missed.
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

        // The share carries the title and a text holding the title in 《》 plus a link built from
        // video id v1 and episode number 1.
        assertEquals(EpisodeEffect.Share("片名", "《片名》 myuko://video/v1/1"), withTimeout(10_000L) { effect.await() })
    }

    @Test
    fun theMemberPromptAndAMemberOnlySkinOpenTheMembershipExchange() = runBlocking {
        val signedIn = MutableStateFlow<LoginState>(LoginState.LoggedIn("u1"))
        // Any login-state call answers with a signed-in u1; other auth calls fail.
        loadKoinModules(module { single<AuthRepository> { answering { name -> if (name in setOf("getLoginState", "getLoginStateFlow", "loginState")) signedIn else error("not used: $name") } } })
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        val effect = async(start = CoroutineStart.UNDISPATCHED) { vm.sideEffects.first { it is EpisodeEffect.ShowVipExchange } }
        vm.onAction(EpisodeAction.OpenVipExchange)

        // The plain member prompt prefers no level.
        assertEquals(EpisodeEffect.ShowVipExchange(preferredLevelId = null), withTimeout(10_000L) { effect.await() })

        val skinEffect = async(start = CoroutineStart.UNDISPATCHED) { vm.sideEffects.first { it is EpisodeEffect.ShowVipExchange } }
        // With the single benefit "vip", the exchange opens with "vip" as its preferred level.
        vm.onAction(EpisodeAction.OpenMemberGuideForBenefit(listOf("vip")))
        assertEquals(EpisodeEffect.ShowVipExchange(preferredLevelId = "vip"), withTimeout(10_000L) { skinEffect.await() })
    }
}
