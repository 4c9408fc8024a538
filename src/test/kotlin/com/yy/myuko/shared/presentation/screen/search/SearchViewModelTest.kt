/*
 * Runs SearchViewModel on the real SearchDomainModule and SearchDataModule, over HTTP, against one
 * BackendServer started once for the whole class. Each test gets a fresh Koin graph holding the
 * invoker and a settings factory. It waits for hot search to load from the seed, then dispatches
 * search actions and waits for the result state. The second test checks that the search bar
 * writing back text it was given does not discard results already shown.
 */
package com.yy.myuko.shared.presentation.screen.search

import backend.BackendServer
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.search.di.SearchDataModule
import com.yy.myuko.shared.domain.search.di.SearchDomainModule
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The search screen's view model on the app's search modules, against the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class SearchViewModelTest {
    /**
     * Built for each test instance, after startServer has run, over the class-wide server.
     */
    private val invoker = StandInClient.overHttp(server)

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val factory = StandInClient.storePerNameSettings()
        startKoin {
            modules(module {
                single<SemanticInvoker> { invoker }
                single<Settings.Factory> { factory }
            }, SearchDomainModule, SearchDataModule)
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    @Test
    fun hotSearchLoadsAndAKeywordSearchOpensResultsAndHistory() = runBlocking {
        // The view model takes no arguments and loads hot search by itself from the Koin graph.
        val vm = SearchViewModel()
        val hot = withTimeout(5_000) { vm.state.first { it.hotSearchLoadState == HotSearchLoadState.Loaded } }
        assertEquals("星之旅人", hot.defaultKeyword)
        assertEquals("星之旅人", hot.recommendFilms.first().title)
        // The keyword is trimmed, so "  冒险  " is searched and saved as 冒险.
        vm.dispatchAction(SearchAction.Search("  冒险  "))
        val result = withTimeout(5_000) { vm.state.first { it is SearchUiState.Result } } as SearchUiState.Result
        assertEquals("冒险", result.currentKeyword)
        // Two films match, in the order the server returns them.
        assertEquals(listOf("山海之间", "星之旅人"), (result.uiModel as SearchResultUiModel.Result).results.map { it.name })
        assertEquals(listOf("冒险"), result.searchHistory)
        // Nothing matches: the result page shows NoResult.
        vm.dispatchAction(SearchAction.Search("不存在的片名"))
        val empty = withTimeout(5_000) {
            // The wait also checks the keyword, so the earlier Result state cannot satisfy it.
            vm.state.first { it is SearchUiState.Result && it.currentKeyword == "不存在的片名" }
        } as SearchUiState.Result
        assertTrue(empty.uiModel is SearchResultUiModel.NoResult)
        // History lists the newest keyword first.
        assertEquals(listOf("不存在的片名", "冒险"), empty.searchHistory)
    }

    @Test
    fun aFilledInSearchShowsResultsThoughTheBarEchoesItsText() = runBlocking {
        val vm = SearchViewModel()
        withTimeout(5_000) { vm.state.first { it.hotSearchLoadState == HotSearchLoadState.Loaded } }
        // A history chip fills the box; the bar writes the text back and reports it as a change.
        vm.dispatchAction(SearchAction.SelectKeyword("冒险", fillText = "冒险"))
        // The echo arrives as an update with identical text, and the result state must still
        // appear.
        vm.dispatchAction(SearchAction.UpdateSearchText("冒险"))
        val result = withTimeout(5_000) { vm.state.first { it is SearchUiState.Result } } as SearchUiState.Result
        assertEquals("冒险", result.currentKeyword)
        // An echo that comes after the results arrives as an edit of the same text: the results stay.
        vm.dispatchAction(SearchAction.EditSearch("冒险"))
        // Waits half a second so any delayed handling of the edit has time to run before the state
        // is checked.
        delay(500)
        assertTrue(vm.state.value is SearchUiState.Result)
    }

    /**
     * One server for the class, started before the first test and stopped after the last.
     */
    companion object {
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
