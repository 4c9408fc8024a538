/*
 * Drives `CommentViewModel` through its actions against the real comment and interaction Koin
 * modules. These run over one `BackendServer` per class, reached over HTTP. Koin is started for
 * each test with a module that shares the test's invoker and auth session, so a `login` here is
 * the same login the view model and repository see. Tests poll `state` until it matches, then read
 * the server back through `CommentRepository` to check what was stored. After each test, tear-down
 * cancels every view model before stopping Koin.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import androidx.lifecycle.viewModelScope
import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.comment.di.CommentDataModule
import com.yy.myuko.shared.data.interaction.di.InteractionDataModule
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.comment.di.CommentDomainModule
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.InMemoryBlockedAuthorStore
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

/** The comment panel's view model driven by its actions, against the comment modules over the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class CommentViewModelTest {
    /**
     * JUnit creates each test instance after `startServer` has run, so this invoker addresses a
     * running server.
     */
    private val invoker = StandInClient.overHttp(server)
    private val settingsFactory = StandInClient.newStoreSettings()
    private val authSettings = AuthSettings(settingsFactory, null)
    /**
     * The one session object shared by Koin, `AuthRepositoryImpl` and the `login` helper, so
     * logging in or out here changes what the view model sees.
     */
    private val session = AuthSessionManager(authSettings)
    /**
     * Holds no remembered credential and drops saves and clears.
     */
    private val remembered = object : RememberedCredentialStore {
        override fun read(): RememberedCredential? = null
        override fun readPassword(account: String): String? = null
        override fun save(account: String, password: String) = Unit
        override fun clearPassword() = Unit
    }

    @Before
    fun setUp() {
        // `viewModelScope` dispatches on `Dispatchers.Main`. Replacing it with an unconfined test
        // dispatcher lets that work run in a plain JVM test.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Koin is started per test and stopped in `tearDown`; a second `startKoin` without the
        // stop would fail on the already started context.
        startKoin {
            modules(
                module {
                    single<SemanticInvoker> { invoker }
                    single { session }
                    single<Settings.Factory> { settingsFactory }
                    single<Settings> { PropertiesSettings(Properties()) }
                    single<AuthRepository> { AuthRepositoryImpl(UserAuthApi(invoker, session), session, authSettings, remembered) { null } }
                    single { LoginOverlay() }
                    single<BlockedAuthorStore> { InMemoryBlockedAuthorStore() }
                    // No profile and no membership held: posted comments keep the server's names.
                    single<ProfileRepository> { nothingHeld() }
                    // Both repositories come from the proxy below, so their state flows hold null.
                    single<MembershipRepository> { nothingHeld() }
                },
                InteractionDataModule, CommentDataModule, CommentDomainModule,
            )
        }
    }

    /**
     * Every view model made through `newViewModel` is kept here so that `tearDown` can cancel its
     * scope.
     */
    private val viewModels = mutableListOf<CommentViewModel>()

    private fun newViewModel() = CommentViewModel().also { viewModels += it }

    @After
    fun tearDown() {
        // The view models' loads run on IO past the test's end; they stop before Koin does.
        runBlocking { viewModels.forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() } }
        stopKoin()
        // Puts the real main dispatcher back for the next test.
        Dispatchers.resetMain()
    }

    /**
     * A JDK proxy over interface `T`. A method whose declared return type is exactly `StateFlow`
     * gets a new `MutableStateFlow(null)` on each call, and every other method returns null.
     */
    private inline fun <reified T> nothingHeld(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            if (method.returnType == kotlinx.coroutines.flow.StateFlow::class.java) MutableStateFlow(null) else null
        } as T

    /**
     * Blocks the calling thread until the login on the shared session is done; each test logs in
     * under its own account.
     */
    private fun login(account: String) = runBlocking { StandInClient.login(invoker, session, account, "d1") }

    /**
     * Checks up to 500 times, 20 ms apart, about 10 s in all. On failure the error carries the
     * last state and login state.
     */
    private suspend fun CommentViewModel.awaitState(check: (CommentState) -> Boolean): CommentState {
        repeat(500) {
            if (check(state.value)) return state.value
            delay(20)
        }
        error("state never matched: ${state.value} login=${session.loginState.value}")
    }

    @Test
    fun postLikeReplyAndDeleteAreStoredOnTheServer() = runBlocking {
        login("carol")
        val repository = KoinPlatform.getKoin().get<CommentRepository>()
        val vm = newViewModel()
        vm.dispatchAction(CommentAction.Init("101", 1))
        // Waits for a loaded, empty list, so the one comment seen after posting is the posted one.
        vm.awaitState { it.isLoaded && it.comments.isEmpty() }

        vm.dispatchAction(CommentAction.PostComment("第一条评论"))
        val posted = vm.awaitState { it.comments.size == 1 }.comments.single()
        assertEquals(1, vm.state.value.totalCount)
        // Read straight from the server through the repository, independent of the view model's
        // state.
        val stored = repository.getComments("101", 1, 1, 10, CommentSortType.NEW).getOrElse { error("$it") }
        assertEquals(listOf(posted.id to "第一条评论"), stored.comments.map { it.id to it.comment })

        vm.dispatchAction(CommentAction.ToggleLike(posted.id))
        vm.awaitState { it.comments.single().isLiked }
        // The view model's state and the server are checked separately; the server's liked status
        // is polled on its own 10 s limit.
        withTimeout(10_000) { while (repository.getCommentLikedStatus(posted.id).getOrNull() != true) delay(20) }

        vm.dispatchAction(CommentAction.PostReply("回复一下", posted.id, posted.id, posted.userId, posted.name, posted.id))
        val replies = withTimeout(10_000) {
            var page = repository.getReplies(posted.id, 1, 20, CommentSortType.HOT).getOrElse { error("$it") }
            // The reply never shows in the view model's state here, so the server's first reply
            // page is re-read every 20 ms until it is non-empty.
            while (page.comments.isEmpty()) { delay(20); page = repository.getReplies(posted.id, 1, 20, CommentSortType.HOT).getOrElse { error("$it") } }
            page
        }
        assertEquals(listOf("回复一下"), replies.comments.map { it.comment })

        vm.dispatchAction(CommentAction.RequestDeleteComment(posted.id))
        // Deleting takes two steps: the request only sets `pendingDeleteCommentId`, and
        // `DeleteComment` removes the comment and clears it.
        assertEquals(posted.id, vm.awaitState { it.pendingDeleteCommentId != null }.pendingDeleteCommentId)
        vm.dispatchAction(CommentAction.DeleteComment(posted.id))
        vm.awaitState { it.comments.isEmpty() && it.pendingDeleteCommentId == null }
        assertTrue(repository.getComments("101", 1, 1, 10, CommentSortType.HOT).getOrElse { error("$it") }.comments.isEmpty())
    }

    @Test
    fun postedCommentTellsTheEpisodePageToRefreshItsCount() = runBlocking {
        login("erin")
        val vm = newViewModel()
        vm.dispatchAction(CommentAction.Init("101", 2))
        vm.awaitState { it.isLoaded }
        val effects = mutableListOf<CommentEffect>()
        // The collector is started before the post so the `CommentPosted` effect has a listener.
        val collector = launch { vm.sideEffects.collect { effects += it } }
        vm.awaitSubscription()
        vm.dispatchAction(CommentAction.PostComment("计数"))
        vm.awaitState { state -> state.comments.any { it.comment == "计数" } }
        withTimeout(5_000) { while (CommentEffect.CommentPosted !in effects) delay(20) }
        // `runBlocking` waits for its children, so the endless collect must be cancelled for the
        // test to return.
        collector.cancel()
    }

    @Test
    fun pullToRefreshShowsThePullIndicatorNotTheFirstLoadState() = runBlocking<Unit> {
        login("frank")
        val vm = newViewModel()
        vm.dispatchAction(CommentAction.Init("102", 2))
        vm.awaitState { it.isLoaded }
        vm.dispatchAction(CommentAction.Refresh)
        // The pull indicator shows, not the full first-load state.
        assertFalse(vm.awaitState { it.isPullToRefresh }.isInitialLoadInProgress)
    }

    @Test
    fun signedOutListShowsOthersCommentsAndPostIsRefused() = runBlocking {
        login("dave")
        val repository = KoinPlatform.getKoin().get<CommentRepository>()
        // Posted while logged in, so the signed-out list has someone else's comment to show.
        repository.createComment("102", 1, "有人先说", null, null, null, null).getOrElse { error("$it") }
        session.onLoggedOut()
        val vm = newViewModel()
        vm.dispatchAction(CommentAction.Init("102", 1))
        val loaded = vm.awaitState { it.isLoaded && it.comments.isNotEmpty() }
        assertEquals(listOf("有人先说"), loaded.comments.map { it.comment })
        assertEquals(null, loaded.loadError)
        vm.dispatchAction(CommentAction.PostComment("匿名"))
        // A refused post leaves no state change to poll for, so the test waits a fixed 300 ms
        // before checking that nothing changed.
        delay(300)
        assertEquals(listOf("有人先说"), vm.state.value.comments.map { it.comment })
        assertTrue(vm.state.value.postingDraftKeys.isEmpty())
        // The server still holds only the earlier comment, so the refused post never reached it.
        assertEquals(listOf("有人先说"), repository.getComments("102", 1, 1, 10, CommentSortType.HOT).getOrElse { error("$it") }.comments.map { it.comment })
    }

    companion object {
        /**
         * One server for the whole class, started before the first test and stopped after the
         * last.
         */
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
