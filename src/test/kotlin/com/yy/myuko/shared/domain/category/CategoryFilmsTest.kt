/*
 * Runs the category use cases over CategoryRepositoryImpl, wired to a BackendServer that is
 * started once for the whole class. Per-name settings back both the category cache and the raw
 * response cache. The home cache DAO is a proxy that returns null for every call. The first test
 * shows channels are missing from the cache until a fetch and match it afterwards. The second
 * shows lists filtered by channel or by a dimension, sorted, and with the first page cached per
 * query.
 */
package com.yy.myuko.shared.domain.category

import backend.BackendServer
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.category.api.CategoryApi
import com.yy.myuko.shared.data.category.local.CategoryCacheSettings
import com.yy.myuko.shared.data.category.repository.CategoryRepositoryImpl
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.usecase.GetCachedCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoryVideosUseCase
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Channels and the film library list: the app's use cases and repository against the backend stand-in. */
class CategoryFilmsTest {
    /**
     * invoker and factory are instance fields and JUnit builds a new instance for each test, so
     * every test starts with empty settings.
     */
    private val invoker = StandInClient.overHttp(server)
    private val factory = StandInClient.storePerNameSettings()
    private val repository = CategoryRepositoryImpl(
        CategoryApi(invoker), CategoryCacheSettings(factory), noDao, RawResponseCache(factory, "rawCacheFilmFilter"),
    )

    @Test
    fun channelsAreCachedAfterTheFirstFetch() = runBlocking {
        val cachedBefore = GetCachedCategoriesUseCase(repository)()
        // Before any fetch the cached read is empty and flagged as a fallback.
        assertTrue(cachedBefore.categories.isEmpty() && cachedBefore.isCacheFallback)
        val channels = GetCategoriesUseCase(repository)().getOrNull()!!
        assertEquals(listOf("电影", "剧集", "动漫"), channels.categories.map { it.name })
        assertEquals(channels.categories, GetCachedCategoriesUseCase(repository)().categories)
        assertEquals(channels.categories, GetCategoriesUseCase(repository).cached()?.categories)
    }

    @Test
    fun libraryListFiltersSortsAndCachesTheFirstPage() = runBlocking {
        val videos = GetCategoryVideosUseCase(repository)
        // Page 1 of channel "2" sorted by Hottest; the expected titles come from the server's
        // data.
        val series = videos(1, "2", emptyList(), FilmSort.Hottest, "").getOrNull()!!
        assertEquals(listOf("小城故事", "海边的夏天"), series.videos.map { it.title })
        val mainland = videos(1, "", listOf(DimensionFilter("area", "a1")), FilmSort.Newest, "").getOrNull()!!
        assertEquals(listOf("山海之间", "小城故事"), mainland.videos.map { it.title })
        assertEquals(series.videos, videos.cached("2", emptyList(), FilmSort.Hottest, "")?.videos)
        // The same channel with Newest was never fetched, so nothing is cached for it: the cache
        // key includes the sort.
        assertNull(videos.cached("2", emptyList(), FilmSort.Newest, ""))
    }

    companion object {
        private val server = BackendServer()
        /**
         * Proxy that answers null to every method of HomeCacheDao.
         */
        private val noDao = Proxy.newProxyInstance(HomeCacheDao::class.java.classLoader, arrayOf(HomeCacheDao::class.java)) { _, _, _ -> null }
            as HomeCacheDao

        /**
         * The server outlives individual tests and is stopped once in stopServer.
         */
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
