/*
 * Runs AllFilmViewModel against a CategoryRepositoryImpl whose API calls reach an in-process
 * BackendServer, and compares what the view model lists with what the same repository returns when
 * asked directly. The repository is built once per test instance and shared by Koin and by
 * firstPage, so both see the same server data and caches. Tests wait on several state flags
 * together, such as the new category plus a resolved query, so a state left from before an action
 * cannot satisfy the wait.
 */
package com.yy.myuko.shared.presentation.screen.film

import backend.BackendServer
import com.freeletics.flowredux2.ChangeableState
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
import com.yy.myuko.shared.data.video.VideoRepositoryImpl
import com.yy.myuko.shared.data.video.api.VideoApi
import com.yy.myuko.shared.domain.video.usecase.ResolveVideoStyleTagsUseCase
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
import org.junit.Assert.assertTrue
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
    /**
     * Answers every HomeCacheDao call with null.
     */
    private val noDao = Proxy.newProxyInstance(HomeCacheDao::class.java.classLoader, arrayOf(HomeCacheDao::class.java)) { _, _, _ -> null }
        as HomeCacheDao
    /**
     * The film filter response cache shares its settings factory with the category cache settings.
     */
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

    /**
     * Page 1 of a category with no filters, the Comprehensive sort and an empty last argument;
     * getOrNull()!! fails the test if the call failed.
     */
    private suspend fun firstPage(categoryId: String) =
        GetCategoryVideosUseCase(repository)(1, categoryId, emptyList(), FilmSort.Comprehensive, "").getOrNull()!!.videos.map { it.title }

    @Test
    fun loadsTheChannelsFirstPageAndReloadsOnChannelChange() = runBlocking {
        val vm = AllFilmViewModel(categoryId = "2")
        val loaded = withTimeout(5_000) { vm.state.first { it.hasLoadedOnce && !it.isLoading } }
        // The three primary channels, in this order.
        assertEquals(listOf("电影", "剧集", "动漫"), loaded.primaryChannels.map { it.name })
        assertEquals(firstPage("2"), loaded.allVideosResult!!.videos.map { it.title })

        // Switching to channel 3 must reload the list, so the wait needs the new id and a resolved
        // query as well as an idle state.
        vm.dispatchAction(AllFilmAction.ChangePrimaryChannel("3"))
        val switched = withTimeout(5_000) { vm.state.first { it.categoryId == "3" && it.hasResolvedCurrentListQuery && !it.isLoading } }
        assertEquals(firstPage("3"), switched.allVideosResult!!.videos.map { it.title })
    }

    private suspend fun loaded(vm: AllFilmViewModel) =
        withTimeout(5_000) { vm.state.first { it.hasLoadedOnce && it.hasResolvedCurrentListQuery && !it.isLoading } }

    /**
     * Throws when no list result has arrived.
     */
    private fun titles(state: AllFilmState) = state.allVideosResult!!.videos.map { it.title }

    @Test
    fun sortRowOrdersTheList() = runBlocking {
        val vm = AllFilmViewModel(categoryId = "1")
        val first = loaded(vm)
        // The four sort options, in this order.
        assertEquals(listOf("综合", "最新", "最热", "高分"), first.sortOptions().map { it.label })
        assertEquals(listOf("山海之间", "夜行列车"), titles(first))
        vm.dispatchAction(AllFilmAction.ChangeSort(FilmSort.Hottest))
        val hottest = withTimeout(5_000) { vm.state.first { it.selectedSort == FilmSort.Hottest && it.hasResolvedCurrentListQuery && !it.isLoading } }
        // Hottest reverses the two titles the default sort gave.
        assertEquals(listOf("夜行列车", "山海之间"), titles(hottest))
    }

    @Test
    fun coinBillingListsOnlyCoinFilms() = runBlocking {
        val vm = AllFilmViewModel(categoryId = "2")
        assertEquals(listOf("小城故事", "海边的夏天"), titles(loaded(vm)))
        vm.dispatchAction(AllFilmAction.ChangeBilling("coin"))
        val coin = withTimeout(5_000) { vm.state.first { it.selectedBilling == "coin" && it.hasResolvedCurrentListQuery && !it.isLoading } }
        // Coin billing keeps one of the channel's two films.
        assertEquals(listOf("海边的夏天"), titles(coin))
    }

    @Test
    fun aFilmsTagLinksToItsChannelsFilmsFilteredByIt() = runBlocking {
        // Detail of video 101, fetched through its own repository over the same invoker.
        val detail = VideoRepositoryImpl(VideoApi(invoker)).getVideoDetailWithPlayers("101").getOrNull()!!
        val tags = ResolveVideoStyleTagsUseCase(GetFilmFilterUseCase(repository))(detail).tags
        // At least 冒险 and 自然 come back as navigable tags.
        assertTrue(tags.filter { it.isNavigable }.map { it.name }.containsAll(listOf("冒险", "自然")))
        // Opening the film's channel with the 冒险 tag lists only 山海之间.
        assertEquals(listOf("山海之间"), titles(loaded(AllFilmViewModel(detail.categoryId, "冒险"))))
    }

    @Test
    fun anIdleStaleListIsRevalidated() = runBlocking {
        val vm = AllFilmViewModel(categoryId = "2")
        // A loaded state marked stale by hand, without touching the view model's own state.
        val stale = loaded(vm).copy(isListStale = true)
        // Calls the spec directly and reduces the stale state, so only the spec's reduction is
        // checked; the result is cast back to AllFilmState.
        val next = StaleListOrRetrySpec(vm)(ChangeableState(stale), Unit).reduce(stale) as AllFilmState
        assertTrue(next.isRevalidatingList)
    }
}
