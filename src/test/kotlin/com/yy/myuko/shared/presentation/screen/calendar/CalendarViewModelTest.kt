/*
 * Runs CalendarViewModel against an in-process backend server through the real CalendarApi and
 * CalendarRepositoryImpl. Koin provides the use case, a favorite sync coordinator, and a proxy
 * AuthRepository whose login state the test sets. Expected film names come from calling the same
 * use case directly for the play date of a day index. The assertions therefore follow whatever
 * data the server returns instead of fixed lists.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import backend.BackendServer
import com.yy.myuko.shared.data.calendar.api.CalendarApi
import com.yy.myuko.shared.data.calendar.local.CalendarCacheSettings
import com.yy.myuko.shared.data.calendar.repository.CalendarRepositoryImpl
import com.yy.myuko.shared.data.favorite.FavoriteSyncCoordinatorImpl
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.calendar.usecase.CalendarVideosUseCase
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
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

/** The release calendar against the backend stand-in: the selected day loads, another day loads on select, channels filter. */
@OptIn(ExperimentalCoroutinesApi::class)
class CalendarViewModelTest {
    private val server = BackendServer()
    private val invoker = StandInClient.inProcess(server)
    /**
     * Built once per test instance and shared between Koin and namesOn, so the view model and the
     * expectations read through the same repository and cache settings.
     */
    private val useCase = CalendarVideosUseCase(
        CalendarRepositoryImpl(
            CalendarApi(invoker),
            CalendarCacheSettings(StandInClient.newStoreSettings()),
        ) { null },
    )

    /**
     * The test drives this flow; the proxy AuthRepository hands it out as its login state.
     */
    private val loginState = MutableStateFlow<LoginState>(LoginState.LoggedOut)

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // The loginState property is reached through its JVM getter, getLoginState, which the
        // proxy answers with the test's flow. Any other call on the proxy returns null.
        val auth = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthRepository::class.java)) { _, method, _ ->
            if (method.name == "getLoginState") loginState else null
        } as AuthRepository
        startKoin {
            modules(
                module {
                    single { useCase }
                    single { auth }
                    single<FavoriteSyncCoordinator> { FavoriteSyncCoordinatorImpl() }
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
     * Flattens the grouped videos for the play date at the given index into a list of names. The
     * !! makes the test fail if the use case returns an error.
     */
    private suspend fun namesOn(state: CalendarState, index: Int) =
        useCase(state.playDate(index).toString()).getOrNull()!!.videos.flatMap { it.videos }.map { it.name }

    @Test
    fun loadsTheSelectedDayThenAnotherOnSelectAndFiltersByChannel() = runBlocking {
        val vm = CalendarViewModel()
        // The first loaded day is expected at index 2, with its films in the same order the use
        // case returns them.
        val today = withTimeout(5_000) { vm.state.first { it.currentDayState().loaded } }
        assertEquals(2, today.dayIndex)
        assertEquals(namesOn(today, 2), today.currentDayState().filmGroups.flatMap { it.films }.map { it.name })

        vm.dispatchAction(CalendarAction.SelectDay(3))
        // Waits for both the new index and loaded data, because dayIndex can change before the
        // day's films arrive.
        val tomorrow = withTimeout(5_000) { vm.state.first { it.dayIndex == 3 && it.currentDayState().loaded } }
        val films = tomorrow.currentDayState().filmGroups.flatMap { it.films }
        assertEquals(namesOn(tomorrow, 3), films.map { it.name })
        // The day before stays loaded while another is shown.
        assertTrue(tomorrow.dayStateAt(2).loaded)

        val tabs = tomorrow.currentDayState().visibleChannelTabs()
        // The channel filter is checked only when the day has at least two tabs; the second tab's
        // id is the one selected.
        if (tabs.size >= 2) {
            val channel = tabs[1].id
            vm.dispatchAction(CalendarAction.SelectChannel(channel))
            val filtered = withTimeout(2_000) { vm.state.first { it.selectedChannelId == channel } }
            val shown = filtered.currentDayState().visibleFilmGroups(filtered.selectedChannelId).flatMap { it.films }
            // The filtered list must hold exactly the films with that channel id, in their
            // original order.
            assertEquals(films.filter { it.channelId == channel }.map { it.id }, shown.map { it.id })
        }
    }

    @Test
    fun aSignInAfterOpeningLoadsTheDayForTheAccount() = runBlocking {
        val vm = CalendarViewModel()
        // Sign-in happens after the view model is created, so the test covers reacting to a login
        // change rather than reading an initial state.
        loginState.value = LoginState.LoggedIn("u1", sessionGeneration = 1)
        val day = withTimeout(5_000) { vm.state.first { it.isLoggedIn && it.currentDayState().loaded } }
        assertEquals(namesOn(day, 2), day.currentDayState().filmGroups.flatMap { it.films }.map { it.name })
    }
}
