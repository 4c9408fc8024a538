package com.yy.myuko.shared.data.danmaku

import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.DataStorePath
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.component.ktor.addressing.rdic.rdicSemanticPath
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
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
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
    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            val request = HttpRequest.newBuilder(URI(server.baseUrl + rdicSemanticPath(op)))
                .header("X-ZQ-Semantic-Op", op).header("Content-Type", "application/json")
                .apply { authorization?.let { header("Authorization", it) } }
                .POST(HttpRequest.BodyPublishers.ofString(params ?: "{}")).build()
            return http.send(request, HttpResponse.BodyHandlers.ofString()).let { RdicResponse(it.statusCode(), it.body()) }
        }
    }
    private val settingsFactory = object : Settings.Factory {
        override fun create(name: String?): Settings = PropertiesSettings(Properties())
    }
    private val authSettings = AuthSettings(settingsFactory, null)
    private val session = AuthSessionManager(authSettings)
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

    private fun login(account: String) = runBlocking {
        suspend fun call(op: String, params: String): JsonObject =
            invoker.invokeSemantic(op, params, JsonObject.serializer(), session, true).getOrElse { error("$op: $it") }
        call("auth.register", """{"account":"$account","password":"secret1"}""")
        val reply = call("auth.login", """{"account":"$account","password":"secret1","deviceId":"d1","deviceName":"Pixel"}""")
        session.onLoggedIn(reply["userId"]!!.jsonPrimitive.content, reply["accessToken"]!!.jsonPrimitive.content, null, null, null)
    }

    @Test
    fun sendNeedsLoginAndReturnsTheServerId() = runBlocking {
        val input = SendDanmakuInput(EpisodeKey("101", "", "第1集", 1), "好看", 12_000L)
        assertTrue(repository.sendDanmaku(input).isLeft())
        login("dora")
        val id = repository.sendDanmaku(input).getOrElse { error("$it") }
        assertTrue(id, id.startsWith("d"))
    }

    @Test
    fun configChangesAreStoredAndObserved() = runBlocking {
        assertTrue(repository.observeConfig().first().enabled)
        repository.updateConfig(DanmakuConfigMutation.SetEnabled(false))
        repository.updateConfig(DanmakuConfigMutation.SetSendStyle("#FF0000", 18, "top"))
        val config = repository.observeConfig().first()
        assertFalse(config.enabled)
        assertEquals(Triple("#FF0000", 18, "top"), Triple(config.sendColorHex, config.sendFontSize, config.sendPosition))
    }

    companion object {
        private val http: HttpClient = HttpClient.newHttpClient()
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
