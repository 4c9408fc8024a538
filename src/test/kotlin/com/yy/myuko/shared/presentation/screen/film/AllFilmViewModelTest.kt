package com.yy.myuko.shared.presentation.screen.film

import backend.BackendServer
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.category.api.CategoryApi
import com.yy.myuko.shared.data.category.local.CategoryCacheSettings
import com.yy.myuko.shared.data.category.repository.CategoryRepositoryImpl
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.domain.category.repository.CategoryRepository
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.usecase.GetCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoryVideosUseCase
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.category.usecase.GetSubTypesUseCase
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** All films against the backend stand-in: channels, then the channel's first page; a channel switch reloads it. */
@OptIn(ExperimentalCoroutinesApi::class)
class AllFilmViewModelTest {
    private val server = BackendServer()
    private val invoker = StandInClient.inProcess(server)
    private val factory = StandInClient.storePerNameSettings()
    private val noDao = Proxy.newProxyInstance(HomeCacheDao::class.java.classLoader, arrayOf(HomeCacheDao::class.java)) { _, _, _ -> null }
        as HomeCacheDao
    private val repository = CategoryRepositoryImpl(CategoryApi(invoker), CategoryCacheSettings(factory), noDao, RawResponseCache(factory, "rawCacheFilmFilter"))

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        startKoin {
            modules(
                module {
                    single<CategoryRepository> { repository }
                    single { GetCategoriesUseCase(get()) }
                    single { GetFilmFilterUseCase(get()) }
                    single { GetCategoryVideosUseCase(get()) }
                    single { GetSubTypesUseCase(get()) }
                },
            )
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    private suspend fun firstPage(categoryId: String) =
        GetCategoryVideosUseCase(repository)(1, categoryId, emptyList(), FilmSort.Comprehensive, "").getOrNull()!!.videos.map { it.title }

    @Test
    fun loadsTheChannelsFirstPageAndReloadsOnChannelChange() = runBlocking {
        val vm = AllFilmViewModel(categoryId = "2")
        val loaded = withTimeout(5_000) { vm.state.first { it.hasLoadedOnce && !it.isLoading } }
        assertEquals(listOf("电影", "剧集", "动漫"), loaded.primaryChannels.map { it.name })
        assertEquals(firstPage("2"), loaded.allVideosResult!!.videos.map { it.title })

        vm.dispatchAction(AllFilmAction.ChangePrimaryChannel("3"))
        val switched = withTimeout(5_000) { vm.state.first { it.categoryId == "3" && it.hasResolvedCurrentListQuery && !it.isLoading } }
        assertEquals(firstPage("3"), switched.allVideosResult!!.videos.map { it.title })
    }
}
