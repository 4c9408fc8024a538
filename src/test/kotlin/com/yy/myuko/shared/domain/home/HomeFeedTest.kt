/*
 * Drives the home feed use cases, HomeRepositoryImpl and HomeApi over HTTP against a BackendServer
 * that is started once for the class. The invoker's hook throws RdicTransportException on each
 * call while `online` is false, so a test can cut the network between calls. The HomeCacheDao is a
 * proxy that returns null to every call. One test runs CategoryContentStateMachine through a load
 * and a load-more; the other checks the offline fallback to the last good answer.
 */
package com.yy.myuko.shared.domain.home

import backend.BackendServer
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.component.ktor.addressing.rdic.RdicTransportException
import com.yy.myuko.shared.data.home.api.HomeApi
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.home.repository.HomeRepositoryImpl
import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.home.usecase.GetVideoModulesUseCase
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentAction
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentStateMachine
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The home feed: the app's use cases, repository and API against the backend stand-in. */
class HomeFeedTest {
    /**
     * JUnit 4 creates a new instance for each test method, so `online`, the invoker, the
     * repository and `content` start fresh in every test.
     */
    private var online = true
    private val invoker = StandInClient.overHttp(server) { _, _ -> if (!online) throw RdicTransportException("offline", written = false) }
    private val session = StandInClient.session(StandInClient.newStoreSettings())
    private val repository = HomeRepositoryImpl(HomeApi(invoker, session), noDao)
    /**
     * The test calls `content` both as a function and through cached(), so the answers it
     * remembers live only as long as this instance.
     */
    private val content = GetCategoryContentUseCase(repository, GetVideoModulesUseCase(repository))

    @Test
    fun homeTabLoadsModulesAndBannersThenPagesGuessYouLike() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val messages = mutableListOf<String>()
        // Category "99" is the home tab. Any message the machine emits is collected, and the list
        // must stay empty, so no error reached the user.
        val machine = CategoryContentStateMachine("99", content, GetRecommendationsUseCase(repository), { messages += it })
            .launchIn(scope)
        machine.dispatch(CategoryContentAction.Load("99"))
        // Waits up to 10 s for the first Loaded state, skipping loading states.
        val loaded = withTimeout(10_000) { machine.state.first { it is CategoryContentState.Content.Loaded } }
            as CategoryContentState.Content.Loaded
        assertEquals(listOf("电影", "剧集", "动漫", "猜你喜欢"), loaded.content.videoModules.map { it.name })
        assertEquals(listOf("山海之间", "夜行列车"), loaded.content.videoModules[0].films.map { it.title })
        assertEquals(listOf("星之旅人 热播中", "小城故事 全集上线"), loaded.content.banners.map { it.title })
        assertTrue(loaded.canLoadMore)
        // All five films fit the first guess page, so page 2 ends paging without adding any.
        machine.dispatch(CategoryContentAction.LoadMore("99"))
        // Waits for a Loaded state with hasMore false, which is what a page with nothing new ends
        // on.
        val paged = withTimeout(10_000) { machine.state.first { it is CategoryContentState.Content.Loaded && !it.hasMore } }
            as CategoryContentState.Content.Loaded
        assertEquals(5, paged.content.videoModules.last().films.size)
        assertEquals(emptyList<String>(), messages)
        scope.cancel()
    }

    @Test
    fun offlineContentFallsBackToTheLastAnswerOnlyWhenThereIsOne() = runBlocking {
        // The first call is offline, with no earlier answer for "1", so it must fail with
        // GenericError.Network.
        online = false
        val none = content("1").leftOrNull()
        assertTrue(none is GenericError.Network)
        online = true
        val fresh = content("1").getOrNull()!!
        assertFalse(fresh.isCacheFallback)
        assertEquals(listOf("电影"), fresh.videoModules.map { it.name })
        online = false
        // Offline again after one good answer, the same modules come back flagged isCacheFallback.
        val fallback = content("1").getOrNull()!!
        assertTrue(fallback.isCacheFallback)
        assertEquals(fresh.videoModules, fallback.videoModules)
        // cached("1") exposes the remembered answer directly, banners included.
        assertEquals(fresh.banners, content.cached("1")?.banners)
    }

    companion object {
        private val server = BackendServer()
        private val noDao = Proxy.newProxyInstance(HomeCacheDao::class.java.classLoader, arrayOf(HomeCacheDao::class.java)) { _, _, _ -> null }
            as HomeCacheDao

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
