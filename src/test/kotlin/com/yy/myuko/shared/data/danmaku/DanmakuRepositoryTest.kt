/*
 * Builds the danmaku repository from DanmakuDataModule through Koin, but its invoker talks HTTP to
 * one BackendServer held by the companion. That server is started once for the whole class. Each
 * test instance starts its own Koin context, temp DataStore directory and auth session, and
 * tearDown stops Koin so the next instance can start again. One test checks that sending needs a
 * session and returns the server's id. The other changes the danmaku config twice and reads the
 * stored result back through observeConfig.
 */
package com.yy.myuko.shared.data.danmaku

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.DataStorePath
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.config.sync.ClientConfigSyncEngineFactory
import com.yy.myuko.shared.data.danmaku.di.DanmakuDataModule
import com.yy.myuko.shared.data.danmaku.local.DanmakuSnapshotDao
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.InMemoryBlockedAuthorStore
import com.yy.myuko.testing.StandInClient
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The danmaku repository as DanmakuDataModule builds it, over the backend stand-in. */
class DanmakuRepositoryTest {
    /**
     * server lives in the companion, so every instance's HTTP client reaches the one shared server
     * started in startServer.
     */
    private val invoker = StandInClient.overHttp(server)
    private val settingsFactory = StandInClient.newStoreSettings()
    private val authSettings = AuthSettings(settingsFactory, null)
    private val session = AuthSessionManager(authSettings)
    /**
     * A new directory per instance means config written by one test is not seen by the other; the
     * default check in configChangesAreStoredAndObserved relies on this.
     */
    private val dir = Files.createTempDirectory("danmaku").toOkioPath()

    private val repository: DanmakuRepository = startKoin {
        modules(
            module {
                single<SemanticInvoker> { invoker }
                single { session }
                single { authSettings }
                single { FileSystem.SYSTEM }
                single { DataStorePath { dir } }
                single { DataStoreFactory(get(), get()) }
                single<DanmakuSnapshotDao> { object : DanmakuSnapshotDao {} }
                single<BlockedAuthorStore> { InMemoryBlockedAuthorStore() }
                single { ClientConfigSyncEngineFactory(ClientConfigApi(invoker, session), authSettings, session) }
            },
            DanmakuDataModule,
        )
    }.koin.get()

    @After
    fun tearDown() = stopKoin()

    /**
     * Blocks until login finishes, so the session holds the account before the next send.
     */
    private fun login(account: String) = runBlocking { StandInClient.login(invoker, session, account, "d1") }

    @Test
    fun sendNeedsLoginAndReturnsTheServerId() = runBlocking {
        val input = SendDanmakuInput(EpisodeKey("101", "", "第1集", 1), "好看", 12_000L)
        // Before login the session holds no account, and the send answers Left.
        assertTrue(repository.sendDanmaku(input).isLeft())
        login("dora")
        val id = repository.sendDanmaku(input).getOrElse { error("$it") }
        // The id doubles as the failure message; ids issued by the server start with "d".
        assertTrue(id, id.startsWith("d"))
    }

    @Test
    fun configChangesAreStoredAndObserved() = runBlocking {
        // A fresh store reports danmaku as enabled before any change is made.
        assertTrue(repository.observeConfig().first().enabled)
        repository.updateConfig(DanmakuConfigMutation.SetEnabled(false))
        // This mutation changes only the send style, so enabled stays false from the previous one,
        // as the check below shows.
        repository.updateConfig(DanmakuConfigMutation.SetSendStyle("#FF0000", 18, "top"))
        // A new first() read after both updates sees the stored values.
        val config = repository.observeConfig().first()
        assertFalse(config.enabled)
        assertEquals(Triple("#FF0000", 18, "top"), Triple(config.sendColorHex, config.sendFontSize, config.sendPosition))
    }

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
