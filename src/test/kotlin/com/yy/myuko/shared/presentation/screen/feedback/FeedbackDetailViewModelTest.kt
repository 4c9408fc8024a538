/*
 * Runs FeedbackDetailViewModel over FeedbackRepositoryImpl and ProfileRepositoryImpl, whose calls
 * reach an in-process BackendServer with fd01 logged in, and also checks the view model's reply
 * merging on its own. setUp stores the login in a session built on a fresh settings factory and
 * registers the repositories and use cases in Koin. Each view model gets a new CacheFirstLoader
 * from loader(). Where effects matter, a collector on Dispatchers.Default subscribes before any
 * action is dispatched.
 */
package com.yy.myuko.shared.presentation.screen.feedback

import backend.BackendServer
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.feedback.FeedbackRepositoryImpl
import com.yy.myuko.shared.data.feedback.api.FeedbackApi
import com.yy.myuko.shared.data.profile.ProfileRepositoryImpl
import com.yy.myuko.shared.data.profile.api.ProfileApi
import com.yy.myuko.shared.data.profile.local.ProfileSettings
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.model.FeedbackReply
import com.yy.myuko.shared.domain.feedback.model.FeedbackSenderType
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackRepliesUseCase
import com.yy.myuko.shared.domain.feedback.usecase.ReplyFeedbackUseCase
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.presentation.screen.feedback.detail.FeedbackDetailAction
import com.yy.myuko.shared.presentation.screen.feedback.detail.FeedbackDetailEffect
import com.yy.myuko.shared.presentation.screen.feedback.detail.FeedbackDetailViewModel
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** A feedback thread through its detail view model and the feedback repository against the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class FeedbackDetailViewModelTest {
    private val server = BackendServer()
    /**
     * Set in setUp and reused to call the server directly as this account.
     */
    private lateinit var token: String
    private val invoker = StandInClient.inProcess(server)

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val login = StandInClient.loginInProcess(server, "fd01")
        token = login["accessToken"]!!.jsonPrimitive.content
        val userId = login["userId"]!!.jsonPrimitive.content
        val factory = StandInClient.newStoreSettings()
        val session = StandInClient.session(factory)
        session.onLoggedIn(userId, token, null, null, null)
        startKoin {
            modules(module {
                single<FeedbackRepository> { FeedbackRepositoryImpl(FeedbackApi(invoker, session), null) }
                single<ProfileRepository> { ProfileRepositoryImpl(ProfileApi(invoker, session), ProfileSettings(factory), { userId }, { false }) }
                single { GetFeedbackRepliesUseCase(get()) }
                single { ReplyFeedbackUseCase(get()) }
                single { GetUserProfileUseCase(get()) }
            })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    /**
     * A fresh loader for each view model, with a fixed name and owner key.
     */
    private fun loader() = CacheFirstLoader<com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult>(name = "testFeedbackReplies", ownerKey = { "owner" })

    @Test
    fun aSentReplyJoinsTheThreadAndScrollsToIt() = runBlocking {
        // The thread is created on the server before the view model exists, so its first load
        // already finds it.
        server.answer("feedback.submit", """{"type":2,"content":"希望多一些纪录片"}""", "Bearer $token")
        // This account has just one feedback, so the first entry of the list is the one submitted
        // above.
        val id = Json.parseToJsonElement(server.answer("feedback.list", """{"pageIndex":1,"pageSize":20}""", "Bearer $token").second)
            .jsonObject["list"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        val vm = FeedbackDetailViewModel(id, loader())
        val effects = mutableListOf<FeedbackDetailEffect>()
        // Collects in a scope outside runBlocking, which would otherwise wait on the endless
        // collect; the job is cancelled at the end.
        val collecting = CoroutineScope(Dispatchers.Default).launch { vm.sideEffects.collect { effects += it } }
        // Waits for the collector, so effects sent after this point are caught.
        vm.awaitSubscription()

        val loaded = withTimeout(5_000) { vm.state.first { !it.isLoading } }
        // The thread's original feedback is the text submitted above, and there are no replies
        // yet.
        assertEquals("希望多一些纪录片", loaded.originalFeedback?.content)
        assertTrue(loaded.replies.isEmpty())

        // The blank reply adds nothing, since only the second reply shows up in the thread.
        vm.dispatchAction(FeedbackDetailAction.SendReply("   "))
        vm.dispatchAction(FeedbackDetailAction.SendReply("还有动画片"))
        // Waits until the reply is in and sending has finished.
        val replied = withTimeout(5_000) { vm.state.first { it.replies.isNotEmpty() && !it.isSending } }
        assertEquals(listOf("还有动画片"), replied.replies.map { it.content })
        withTimeout(2_000) { while (FeedbackDetailEffect.ScrollToLatest !in effects) delay(10) }
        collecting.cancel()
    }

    @Test
    fun aMergedThreadPutsReplyTenBeforeReplyNine() {
        fun reply(id: String) = FeedbackReply(id, FeedbackSenderType.User, "", "", 0, id, emptyList(), 0L)
        // Merges an older list r9, r8 with a latest page r10, r9: the result is r10, r9, r8,
        // keeping the shared r9 once and putting the latest page first.
        val merged = FeedbackDetailViewModel.mergeLatestPage(listOf(reply("r9"), reply("r8")), listOf(reply("r10"), reply("r9")))
        assertEquals(listOf("r10", "r9", "r8"), merged.map { it.id })
    }

    @Test
    fun anUnknownThreadShowsAnErrorInsteadOfContent() = runBlocking {
        // No thread has this id on the server, so loading ends with an error message and no
        // content.
        val vm = FeedbackDetailViewModel("missing", loader())
        val failed = withTimeout(5_000) { vm.state.first { !it.isLoading } }
        assertNotNull(failed.errorMessage)
        assertTrue(!failed.hasContent)
    }
}
