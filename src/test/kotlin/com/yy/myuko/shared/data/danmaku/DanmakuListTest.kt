/*
 * Builds the danmaku repository through Koin from DanmakuDataModule plus a test module that
 * supplies its dependencies. These are an invoker built from a fresh BackendServer object, an auth
 * session over new settings and DataStore files in a temp directory. The module also supplies a
 * DanmakuSnapshotDao object that overrides nothing and an in-memory blocked-author store. Koin
 * starts when the test instance is created and stops after each test. The test logs in, posts
 * danmaku to two episodes and reads them back through GetDanmakuListUseCase, first whole and then
 * for a time window.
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
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuListUseCase
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.InMemoryBlockedAuthorStore
import com.yy.myuko.testing.StandInClient
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** An episode's danmaku list as the danmaku repository fetches it over the backend stand-in, whole or by time window. */
class DanmakuListTest {
    private val server = BackendServer()
    /**
     * This server is never started; the invoker is built directly from the server object.
     */
    private val invoker = StandInClient.inProcess(server)
    private val settingsFactory = StandInClient.newStoreSettings()
    private val authSettings = AuthSettings(settingsFactory, null)
    private val session = AuthSessionManager(authSettings)
    /**
     * A new temp directory per test instance, used as the DataStore location.
     */
    private val dir = Files.createTempDirectory("danmaku").toOkioPath()

    /**
     * startKoin fails if a Koin context is already running, which is why tearDown stops it after
     * every test.
     */
    private val repository: DanmakuRepository = startKoin {
        modules(
            module {
                single<SemanticInvoker> { invoker }
                single { session }
                single { authSettings }
                single { FileSystem.SYSTEM }
                single { DataStorePath { dir } }
                single { DataStoreFactory(get(), get()) }
                // An object implementing DanmakuSnapshotDao with no members of its own.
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
     * Blocks until login finishes, so the session holds the account before the next repository
     * call.
     */
    private fun login(account: String) = runBlocking { StandInClient.login(invoker, session, account, "d1") }

    @Test
    fun anEpisodesDanmakuListIsFetchedWholeOrBySegmentWindow() = runBlocking {
        login("erin")
        // Episode 1 of video 101, with an empty second field.
        val key = EpisodeKey("101", "", "第1集", 1)
        repository.sendDanmaku(SendDanmakuInput(key, "开头", 12_000L)).getOrElse { error("$it") }
        repository.sendDanmaku(SendDanmakuInput(key, "第二段", 400_000L)).getOrElse { error("$it") }
        // Same video but episode 2, so this entry must not appear in episode 1's list.
        repository.sendDanmaku(SendDanmakuInput(key.copy(episodeName = "第2集", episodeNum = 2), "下一集", 5_000L)).getOrElse { error("$it") }
        val useCase = GetDanmakuListUseCase(repository)

        // getOrThrow fails the test on an error result.
        val whole = useCase(key).getOrThrow()
        assertEquals(listOf("开头", "第二段"), whole.map { it.content })
        // Every returned entry is marked as sent by the logged-in account, is a scroll danmaku and
        // carries the exact key that was asked for.
        assertTrue(whole.all { it.isSelf && it.type == DanmakuType.Scroll && it.episodeKey == key })

        // The window from 360,000 to 720,000 ms holds only the 400,000 ms entry; the 12,000 ms
        // entry falls before it.
        val secondSegment = useCase(key, 360_000L, 720_000L).getOrThrow()
        assertEquals(listOf(400_000L), secondSegment.map { it.timeMs })
    }
}
