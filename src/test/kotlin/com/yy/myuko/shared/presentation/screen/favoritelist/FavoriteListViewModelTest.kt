/*
 * Builds FavoriteListViewModel over real repositories and use cases whose API calls go to an
 * in-process BackendServer, with fan01 logged in and two favorites added straight on the server.
 * setUp logs in, seeds the favorites, hands the token to an AuthSessionManager and starts a Koin
 * graph. The view model takes no arguments, so it is built only after that graph is up. tearDown
 * stops Koin and resets Main so each test starts from a fresh graph.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import backend.BackendServer
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.SoftTtlRefreshGate
import com.yy.myuko.shared.data.cache.rawCacheOwnerKeyProvider
import com.yy.myuko.shared.data.favorite.FavoriteRepositoryImpl
import com.yy.myuko.shared.data.favorite.FavoriteSyncCoordinatorImpl
import com.yy.myuko.shared.data.favorite.api.FavoriteApi
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.usecase.BatchUnfavoriteUseCase
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import com.yy.myuko.shared.domain.favorite.usecase.ResolveFavoriteEntryUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.bind
import org.koin.dsl.module

/** The favorites list against the backend stand-in: load the page, then unfavorite the selection. */
@OptIn(ExperimentalCoroutinesApi::class)
class FavoriteListViewModelTest {
    private val server = BackendServer()
    /**
     * Operation names of every request the invoker sends, in order; the test uses them to check
     * that the batch delete reached the server.
     */
    private val calls = mutableListOf<String>()
    private val invoker = StandInClient.inProcess(server) { op, _ -> calls += op }

    @Before
    fun setUp() {
        // Main then runs view model coroutines eagerly on the caller's thread until they suspend.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // The favorite gate is shared beyond this test instance, so it is invalidated to keep
        // state left by an earlier test out of this load.
        SoftTtlRefreshGate.favorite.invalidate()
        val login = StandInClient.loginInProcess(server, "fan01")
        val token = login["accessToken"]!!.jsonPrimitive.content
        // 101 is added before 201, and the list comes back newest first, so the test expects 201
        // and then 101.
        listOf("101", "201").forEach { server.answer("favorite.add", """{"targetId":"$it"}""", "Bearer $token") }

        // One settings factory backs both the auth settings and the favorite response cache.
        val factory = StandInClient.newStoreSettings()
        val settings = AuthSettings(factory, null)
        val session = AuthSessionManager(settings)
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        // Remembers nothing: reads return null and writes do nothing.
        val credentials = object : RememberedCredentialStore {
            override fun read(): RememberedCredential? = null
            override fun readPassword(account: String): String? = null
            override fun save(account: String, password: String) = Unit
            override fun clearPassword() = Unit
        }
        // Answers every PlayHistoryRepository call with null; a method with a primitive return
        // type would throw on unboxing.
        val noHistory = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayHistoryRepository::class.java)) { _, _, _ -> null } as PlayHistoryRepository
        startKoin {
            modules(
                module {
                    // Registered as AuthRepositoryImpl and, through bind, as AuthRepository too.
                    single { AuthRepositoryImpl(UserAuthApi(invoker, session), session, settings, credentials, { null }) } bind AuthRepository::class
                    // The response cache is named "fav" and keyed by the owner the session
                    // reports.
                    single<FavoriteRepository> { FavoriteRepositoryImpl(FavoriteApi(invoker, session), RawResponseCache(factory, "fav"), rawCacheOwnerKeyProvider(session)) }
                    single<FavoriteSyncCoordinator> { FavoriteSyncCoordinatorImpl() }
                    single { GetFavoriteListUseCase(get(), get(), null) }
                    single { BatchUnfavoriteUseCase(get(), get(), get(), null, null) }
                    single { ResolveFavoriteEntryUseCase(noHistory) }
                },
            )
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    @Test
    fun loadsFavoritesAndUnfavoritesTheSelection() = runBlocking {
        val vm = FavoriteListViewModel()
        // Skips loading and empty states and takes the first one that has items.
        val loaded = withTimeout(5_000) { vm.state.first { !it.isLoading && it.items.isNotEmpty() } }
        // Newest favorite first, as the backend lists them.
        assertEquals(listOf("201", "101"), loaded.items.map { it.targetId })

        vm.dispatchAction(FavoriteListAction.ToggleEditMode)
        // Selects the first item, 201, once edit mode is on.
        vm.dispatchAction(FavoriteListAction.ToggleSelection(loaded.items.first()))
        vm.dispatchAction(FavoriteListAction.BatchDelete)
        // BatchDelete only asks for confirmation; the delete runs after ConfirmBatchDelete.
        withTimeout(2_000) { vm.state.first { it.isConfirmingBatchDelete } }
        vm.dispatchAction(FavoriteListAction.ConfirmBatchDelete)
        val after = withTimeout(5_000) { vm.state.first { !it.isBatchDeleting && it.items.size == 1 } }

        assertEquals(listOf("101"), after.items.map { it.targetId })
        // A finished delete clears the selection and leaves edit mode.
        assertTrue(after.selectedItems.isEmpty() && !after.isInBatchEditMode)
        assertTrue("favorite.batchDelete" in calls)
        // Asks the server itself, with a fresh token, so the check does not rest on the view
        // model's cache.
        val remaining = server.answer("favorite.list", """{"page":1,"pageSize":10}""", "Bearer " + session())
        assertTrue(remaining.second.contains("\"targetId\":\"101\"") && !remaining.second.contains("\"targetId\":\"201\""))
    }

    /**
     * Logs in as fan01 again directly on the server and returns the new access token.
     */
    private fun session(): String =
        Json.parseToJsonElement(server.answer("auth.login", """{"account":"fan01","password":"secret1"}""", null).second)
            .jsonObject["accessToken"]!!.jsonPrimitive.content
}
