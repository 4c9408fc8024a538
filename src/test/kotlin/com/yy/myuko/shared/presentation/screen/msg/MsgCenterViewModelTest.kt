/*
 * Seeds an in-process BackendServer in setUp: msg01 comments on video 101, then msg02 replies to
 * that comment and sends an interaction.operate on it. It then logs msg01 into a session and
 * builds a NotificationRepositoryImpl over it with a raw response cache. Koin holds the repository
 * and its use cases, and MsgCenterViewModel, built here with two CacheFirstLoaders, reads from
 * that graph. The tests follow the grid's unread counts through a mark-read, check that the
 * subscription feed loader can peek a page the repository fetched, and check the error state of a
 * repository with no client.
 */
package com.yy.myuko.shared.presentation.screen.msg

import backend.BackendServer
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.notification.NotificationRepositoryImpl
import com.yy.myuko.shared.data.notification.api.NotificationApi
import com.yy.myuko.shared.domain.notification.NotificationRepository
import com.yy.myuko.shared.domain.notification.usecase.GetSessionsUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetSubscriptionFeedUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkReadUseCase
import com.yy.myuko.shared.presentation.screen.subscription.SubscriptionViewModel
import com.yy.myuko.shared.presentation.screen.subscription.subscriptionFeedLoader
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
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

/** The message centre through its view model, the notification repository and the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class MsgCenterViewModelTest {
    /**
     * One server per test instance, shared by setUp's seeding calls and the repository's invoker,
     * so both see the same data.
     */
    private val server = BackendServer()
    private val invoker = StandInClient.inProcess(server)
    private val factory = StandInClient.newStoreSettings()

    /**
     * Returns the user id first and the access token second.
     */
    private fun login(account: String): Pair<String, String> {
        val body = StandInClient.loginInProcess(server, account)
        return body["userId"]!!.jsonPrimitive.content to body["accessToken"]!!.jsonPrimitive.content
    }

    /**
     * Posts a comment as the token's user and returns the new comment's id, read from comment.id
     * in the response body.
     */
    private fun comment(token: String, body: String): String =
        Json.parseToJsonElement(server.answer("comment.create", body, "Bearer $token").second)
            .jsonObject["comment"]!!.jsonObject["id"]!!.jsonPrimitive.content

    private lateinit var repository: NotificationRepository

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // msg02's reply names msg01's comment as its root, and the operate call also targets that
        // comment. The first test expects these to give msg01 one unread reply and one unread
        // like.
        val (userId, token) = login("msg01")
        val (_, other) = login("msg02")
        val videoId = "101"
        val mine = comment(token, """{"videoId":"$videoId","content":"好看"}""")
        comment(other, """{"videoId":"$videoId","content":"同意","rootId":"$mine"}""")
        server.answer("interaction.operate", """{"targetType":3,"targetId":"$mine","actionType":1}""", "Bearer $other")
        // Only msg01 is logged into the repository's session, and its cache entries are owned by
        // the key user:<msg01 id>.
        val session = StandInClient.session(factory)
        session.onLoggedIn(userId, token, null, null, null)
        repository = NotificationRepositoryImpl(NotificationApi(invoker, session), RawResponseCache(factory, "rawCacheNotification"), { "user:$userId" })
        // Koin is started for each test and stopped in tearDown. aFailedLoad stops it early so it
        // can start its own graph.
        startKoin {
            modules(module {
                single { repository }
                single { GetSessionsUseCase(get()) }
                single { GetSubscriptionFeedUseCase(get()) }
            })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    /**
     * Both loaders use the realtime refresh policy and a fixed owner key; the first constructor
     * argument is passed as null.
     */
    private fun newViewModel() = MsgCenterViewModel(
        null,
        CacheFirstLoader(name = "testMsgSessions", ownerKey = { "owner" }, refreshPolicy = CacheRefreshPolicy.realtime),
        CacheFirstLoader(name = "testNotices", ownerKey = { "owner" }, refreshPolicy = CacheRefreshPolicy.realtime),
    )

    @Test
    fun repliesAndLikesShowUnreadUntilTheSessionIsRead() = runBlocking {
        val vm = newViewModel()
        vm.load()
        // Waits until some grid session has unread items, because a state emitted before the
        // sessions load would show none.
        val loaded = withTimeout(5_000) { vm.state.first { s -> s.gridSessions.any { it.unreadCount > 0 } } }
        val unread = loaded.gridSessions.associate { it.sessionId to it.unreadCount }
        assertEquals(1L, unread["reply"])
        assertEquals(1L, unread["like"])
        assertEquals("同意", loaded.gridSessions.first { it.sessionId == "reply" }.lastMessageContent)

        // The reply's payload carries the comment it answered, which is msg01's 好看.
        val replies = repository.getMessages("reply", 1, 20).getOrNull()!!
        assertEquals("好看", (replies.messages.single().payload as com.yy.myuko.shared.domain.notification.model.NoticePayload.Reply).myComment.text)

        // The mark-read goes through the repository, not the view model, so the second load must
        // pick up the change from the server.
        MarkReadUseCase(repository).markSession("reply")
        vm.load()
        // Waits for reply to reach zero. like must keep its one unread, so marking one session
        // clears only that session.
        val after = withTimeout(5_000) { vm.state.first { s -> s.gridSessions.first { it.sessionId == "reply" }.unreadCount == 0L } }
        assertEquals(1L, after.gridSessions.first { it.sessionId == "like" }.unreadCount)
    }

    @Test
    fun theSubscriptionFeedLoaderPeeksTheCachedFirstPage() = runBlocking {
        // Fetches the first feed page with SubscriptionViewModel's page size. The loader is then
        // expected to find an entry under CACHE_KEY without fetching anything itself.
        repository.getSubscriptionFeed(1, SubscriptionViewModel.PAGE_SIZE).getOrNull()!!
        assertNotNull(subscriptionFeedLoader(ownerKey = { "owner" }).peek(SubscriptionViewModel.CACHE_KEY))
    }

    @Test
    fun aFailedLoadWithNothingShownSaysSo() = runBlocking {
        // setUp already started a graph, so it is stopped before a new one is started holding only
        // the failing repository and GetSessionsUseCase.
        stopKoin()
        // NotificationApi gets neither an invoker nor a session, and the owner key is null, so the
        // load is expected to fail.
        val offline = NotificationRepositoryImpl(NotificationApi(null, null), RawResponseCache(factory, "x"), { null })
        startKoin { modules(module { single<NotificationRepository> { offline }; single { GetSessionsUseCase(get()) } }) }
        val vm = newViewModel()
        vm.load()
        // Nothing was loaded before the failure, so showLoadError is expected to be true.
        val failed = withTimeout(5_000) { vm.state.first { it.error != null } }
        assertTrue(failed.showLoadError)
    }
}
