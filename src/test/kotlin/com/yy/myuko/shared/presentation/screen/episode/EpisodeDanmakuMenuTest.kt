/*
 * Drives a danmaku's menu actions against a stub repository that appends each like and report
 * argument to sent, so tests can check both the page state and which calls reached the repository.
 * pageWithDanmaku registers auth with the requested login state, the repository, the list use case
 * and the shared LoginOverlay in Koin before it builds the view model. It then plays the first
 * episode and waits until both danmaku are listed. The tests check a like's count and toast, a
 * guest's like that sends no call and raises a login event, and a report with blocking that
 * empties the list.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.right
import com.yy.myuko.core.coroutines.OnceSlot
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.core.ui.foundation.widgets.toast.GlobalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.Toast
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuServerConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuListUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeUiState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.danmakuLikeUiStates
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** A danmaku's menu on the episode page: 点赞 on another's danmaku, a guest's 点赞, and 举报 with 加入黑名单. */
class EpisodeDanmakuMenuTest : EpisodeViewModelTestGraph() {
    /**
     * Episode key of v1 episode 1 on line1; both stub danmaku carry it.
     */
    private val key = EpisodeKey("v1", "line1", "第1集", 1)
    /**
     * Records every like and report call; JUnit 4 makes a new instance for each test, so each test
     * starts with an empty list.
     */
    private val sent = mutableListOf<String>()
    /**
     * A single instance is both registered in Koin and read back by the guest test.
     */
    private val loginOverlay = LoginOverlay()

    /** Two danmaku of another viewer, u9; likes and reports go through. */
    private val repository: DanmakuRepository = answeringArgs { name, arg ->
        when (name) {
            "observeConfig" -> flowOf(DanmakuConfig())
            "getServerConfig" -> DanmakuServerConfig().right()
            "getDanmakuList" -> listOf("d1", "d2").map { Danmaku(it, key, "画面好美", 1_000L, "#FFFFFF", 25, DanmakuType.Scroll, author = "u9") }.right()
            "likeDanmaku" -> Unit.right().also { sent += "like $arg" }
            "reportDanmaku" -> ContentReportResult(true, "success", "success", blockedUserId = "u9").right().also { sent += "report $arg" }
            else -> error("not used: $name")
        }
    }

    private suspend fun pageWithDanmaku(signedIn: Boolean): EpisodeViewModel {
        // The stub auth returns this one flow for any of the three login-state call names.
        val login = MutableStateFlow<LoginState>(if (signedIn) LoginState.LoggedIn("u1") else LoginState.LoggedOut)
        val auth: AuthRepository = answering { name -> if (name in setOf("getLoginState", "getLoginStateFlow", "loginState")) login else error("not used: $name") }
        // Loaded before EpisodeViewModel() is built, so the view model resolves these stubs.
        loadKoinModules(module {
            single { auth }
            single { repository }
            single { GetDanmakuListUseCase(repository) }
            single { loginOverlay }
        })
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        // Actions sent before both danmaku are listed could target an empty list.
        withTimeout(10_000L) { vm.state.first { (it as? EpisodeState.Active)?.danmaku?.danmakuList?.size == 2 } }
        return vm
    }

    @Test
    fun aLikeCountsTheDanmakuLikedAndSaysSo() = runBlocking {
        val vm = pageWithDanmaku(signedIn = true)

        // Starts collecting toasts before the like is sent, so a toast emitted right away is still
        // caught.
        val tip = async(start = CoroutineStart.UNDISPATCHED) { GlobalToaster.events.first { (it as? Toast.Text)?.text == "已点赞" } }
        vm.onAction(EpisodeAction.LikeDanmaku("d1"))

        // One like from zero gives likes = 1 and liked = true.
        withTimeout(10_000L) { vm.state.first { (it as EpisodeState.Active).danmaku.danmakuLikeUiStates["d1"] == DanmakuLikeUiState(likes = 1, liked = true) } }
        withTimeout(10_000L) { tip.await() }
        assertEquals(listOf("like d1"), sent)
    }

    @Test
    fun aGuestsLikeAsksToSignIn() = runBlocking {
        val vm = pageWithDanmaku(signedIn = false)

        vm.onAction(EpisodeAction.LikeDanmaku("d1"))

        // Reads the overlay's private slot by reflection to see the login event the page sent.
        val slot = OnceOverlay::class.java.getDeclaredField("slot").apply { isAccessible = true }.get(loginOverlay) as OnceSlot<*>
        withTimeout(10_000L) { slot.current.filterIsInstance<LoginEvent.Generic>().first() }
        // A guest's like never reaches the repository.
        assertEquals(emptyList<String>(), sent)
    }

    @Test
    fun aReportWithTheBlockSwitchClosesThePanelAndTakesTheAuthorsDanmakuOff() = runBlocking {
        val vm = pageWithDanmaku(signedIn = true)

        // As the menu sends it: the session of the danmaku on screen.
        val session = (vm.state.value as EpisodeState.Active).danmaku.accountSession
        // Opens the report with the danmaku's own text and the account session the state already
        // holds.
        vm.onAction(EpisodeAction.OpenDanmakuReport("d1", "画面好美", false, false, session.isLoggedIn, session))
        vm.onAction(EpisodeAction.SelectDanmakuReportReason(ReportReason.Spam))
        vm.onAction(EpisodeAction.ChangeDanmakuReportBlockUser(true))
        vm.onAction(EpisodeAction.SubmitDanmakuReport)

        // Waiting for an empty list shows that d2 left too, because it shares d1's author, u9.
        val active = withTimeout(10_000L) { vm.state.first { (it as EpisodeState.Active).danmaku.danmakuList.isEmpty() } } as EpisodeState.Active
        assertFalse(active.danmakuReport.isVisible)
        assertEquals(listOf("report d1"), sent)
    }
}
