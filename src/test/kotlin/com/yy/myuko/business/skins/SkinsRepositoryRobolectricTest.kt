/*
 * Runs SkinsRepositoryImpl as SkinsModule builds it in Koin. A small module supplies the
 * Robolectric application, per-name settings, a SemanticInvoker over HTTP to a BackendServer
 * shared by the class, and CIO HTTP clients. The test restores and refreshes skins, reads the
 * per-mode defaults and the skin list, then switches to the second skin and checks that its images
 * are cached. Finally it asks for an id the server does not have.
 */
package com.yy.myuko.business.skins

import android.content.Context
import backend.BackendServer
import com.russhwolf.settings.Settings
import com.yy.myuko.business.skins.cache.ImageLoaderHttpClient
import com.yy.myuko.business.skins.cache.SkinsCacheManager
import com.yy.myuko.business.skins.data.repository.SkinsRepositoryImpl
import com.yy.myuko.business.skins.di.SkinsModule
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.testing.StandInClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The skins repository as SkinsModule wires it, against the backend stand-in: its seed skins pass the gate and apply. */
@RunWith(RobolectricTestRunner::class)
class SkinsRepositoryRobolectricTest {
    /**
     * The companion's server exists before any test instance is made, so its address is ready
     * here.
     */
    private val invoker = StandInClient.overHttp(server)

    private val koin: Koin = koinApplication {
        modules(module {
            single<Context> { RuntimeEnvironment.getApplication() }
            single<Settings.Factory> { StandInClient.storePerNameSettings() }
            single<SemanticInvoker> { invoker }
            single { io.ktor.client.HttpClient(CIO) }
            // Image loading gets its own HttpClient, separate from the plain single above.
            single { ImageLoaderHttpClient(io.ktor.client.HttpClient(CIO)) }
        }, SkinsModule)
    }.koin

    @After
    fun closeKoin() {
        // Each instance builds its own Koin application rather than a global one, so closing it
        // here releases what that test created.
        koin.close()
    }

    @Test
    fun serverSkinsApplyAtStartAndTheStoreSwitchesToTheOther() = runBlocking(Dispatchers.IO) {
        val repository = koin.get<SkinsRepositoryImpl>()

        assertEquals("s1", repository.restoreAndRefresh().getOrThrow()?.skinsId)
        assertEquals(mapOf(ActualDarkMode.Light to "s1", ActualDarkMode.Dark to "s2"), repository.serverDefaultsByMode.value.mapValues { it.value.skinsId })
        assertEquals(listOf("s1", "s2"), repository.getSkinsList().getOrThrow().map { it.skinsId })

        val night = repository.switchSkins("s2").getOrThrow()
        assertEquals("s2", repository.currentSkinsValue?.skinsId)
        assertTrue(repository.currentSkinsUserPicked.value)
        // Every image of the skin was fetched from the stand-in and is on disk.
        assertTrue(night.bottomBar.navigationItems.all { it.iconUrl.startsWith(server.baseUrl + "/skin/") })
        // An empty list means verifySkinsResources found nothing of the skin missing from the
        // cache.
        assertEquals(emptyList<Any>(), koin.get<SkinsCacheManager>().verifySkinsResources(night))

        // A skin the server can't give fails and keeps the one in use.
        assertTrue(repository.switchSkins("s9").isFailure)
        assertEquals("s2", repository.currentSkinsValue?.skinsId)
    }

    companion object {
        /**
         * One server for the whole class, started once before all tests and stopped once after
         * them.
         */
        private val server = BackendServer()

        @JvmStatic @BeforeClass fun start() { server.start() }
        @JvmStatic @AfterClass fun stop() { server.stop() }
    }
}
