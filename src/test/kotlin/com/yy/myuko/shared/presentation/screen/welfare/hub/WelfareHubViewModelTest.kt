/*
 * Runs WelfareHubViewModel as a guest against BackendServer answered in process, and checks that
 * its load failure still reaches side effects that are collected only after a delay. setUp
 * installs an unconfined Main dispatcher and registers the repository and use cases in Koin.
 * tearDown undoes both, so each test starts from an empty Koin context with Main reset.
 */
package com.yy.myuko.shared.presentation.screen.welfare.hub

import backend.BackendServer
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.welfare.WelfareRepositoryImpl
import com.yy.myuko.shared.data.welfare.api.WelfareApi
import com.yy.myuko.shared.data.welfare.local.WelfareCacheSettings
import com.yy.myuko.shared.data.welfare.local.WelfarePageCacheSettings
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.usecase.ClaimActivityUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfareHubUseCase
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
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

/** The welfare hub's view model for a guest, against the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class WelfareHubViewModelTest {
    @Before
    fun setUp() {
        // The unconfined test dispatcher runs coroutines started on Main at once on the test
        // thread, with no Android main looper.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val invoker = StandInClient.inProcess(BackendServer())
        // newStoreSettings hands each create a new empty store, so the session starts logged out
        // and both welfare caches start empty.
        val settings = StandInClient.newStoreSettings()
        val session = StandInClient.session(settings)
        startKoin {
            modules(
                module {
                    single<WelfareRepository> {
                        WelfareRepositoryImpl(WelfareApi(invoker, session), WelfareCacheSettings(settings), session, WelfarePageCacheSettings(settings), { 0L }, {})
                    }
                    single { GetWelfareHubUseCase(get()) }
                    single { ClaimActivityUseCase(get()) }
                },
            )
        }
    }

    @After
    fun tearDown() {
        // startKoin fails when Koin is already running, so the next test's setUp needs this stop.
        stopKoin()
        Dispatchers.resetMain()
    }

    @Test
    fun aGuestIsAskedToLogInEvenWhenThePageCollectsLate() = runBlocking {
        val model = WelfareHubViewModel(AccountSnapshot("welfareHub", WelfareHubSnap.serializer(), ownerKey = { null }, cache = null))
        // The guest's load fails at once, before the page (as on its first frame) starts collecting.
        delay(300)
        // first waits for the first effect; the timeout turns a lost effect into a failure instead
        // of a hang.
        val effect = withTimeout(5_000) { model.sideEffects.first() }
        assertEquals(WelfareHubEffect.ShowMessage("登录已过期，请重新登录"), effect)
    }
}
