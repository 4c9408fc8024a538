/*
 * Runs the caching page's concurrency count against an in-process backend. The test signs in,
 * redeems a card, and builds the real rights repository and concurrency preference on the same
 * store settings. It registers these in Koin together with reflective proxies for auth and the
 * download DAO. Then it builds the view model and waits for its concurrency section to become
 * Ready. Setup order matters: the main dispatcher and Koin must be in place before the model is
 * constructed, and the finally block undoes them in reverse.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.lifecycle.viewModelScope
import backend.BackendServer
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.shared.data.account.accountUserIdProvider
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.membership.DownloadConcurrencyRightsRepositoryImpl
import com.yy.myuko.shared.data.membership.local.DownloadConcurrencyLocalSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRightsRepository
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The 正在缓存 page's 同时缓存数量 against the backend stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class CachingEpisodeDetailViewModelTest {
    /**
     * Makes a dynamic proxy for interface T that answers every call by method name alone, ignoring
     * the arguments. The callers throw for any name they do not expect, so an unplanned call fails
     * the test.
     */
    private inline fun <reified T : Any> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun theCountAMemberReadsOnThePageLimitsTheBatch() = runBlocking {
        // Main must be unconfined before the model exists so that work in its viewModelScope runs
        // inline on this thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val server = BackendServer()
        val invoker = StandInClient.inProcess(server)
        val settings = StandInClient.newStoreSettings()
        val session = StandInClient.session(settings)
        StandInClient.login(invoker, session, "page@fan")
        // Redeems the card as the signed-in session, so the account holds the rights that the
        // repository below reads.
        server.answer("card.redeem", """{"cardKey":"VIP-7-BBBB"}""", session.authorization())
        val repository = DownloadConcurrencyRightsRepositoryImpl(invoker, session)
        // The preference reads the same settings store as the session, and its unconfined scope
        // runs its collection inline.
        val preference = DownloadConcurrencyPreference(repository, DownloadConcurrencyLocalSettings(settings),
            accountUserIdProvider(session), CoroutineScope(Dispatchers.Unconfined))
        startKoin {
            modules(module {
                // Only the login state is read from auth. Any other call errors.
                single<AuthRepository> { proxy { if (it == "getLoginState") session.loginState else error("not used: $it") } }
                single<DownloadConcurrencyRightsRepository> { repository }
                single { preference }
                // The DAO reports an empty task list, so the page has no tasks of its own.
                single<VideoDownloadDao> { proxy { if (it == "observeAllTasks") flowOf(emptyList<Nothing>()) else error("not used: $it") } }
            })
        }
        // The snapshot is keyed "cachingTest" and its user id supplier always returns "u1".
        val model = CachingEpisodeDetailViewModel(AccountSnapshot("cachingTest", CachingEpisodeDetailSnapshot.serializer(), { "u1" }, null))
        try {
            // Suspends until concurrency is Ready; the timeout turns a hang into a failure after
            // 10 seconds.
            val shown = withTimeout(10_000) { model.state.first { it.downloadConcurrency is DownloadConcurrencyUi.Ready } }
            assertEquals(1, (shown.downloadConcurrency as DownloadConcurrencyUi.Ready).rights.selected)
            // The batch's limit (DownloadDomainModule's maxTaskLimitProvider) is the 1 the page shows, not the member's cap of 3.
            assertEquals(1, preference.effectiveLimit())
        } finally {
            // Cancels the model's coroutines before Koin stops and main is reset, so the next test
            // starts from neither.
            model.viewModelScope.cancel()
            stopKoin()
            Dispatchers.resetMain()
        }
    }
}
