package com.yy.myuko.shared.data.auth

import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.component.ktor.addressing.rdic.rdicSemanticPath
import com.yy.myuko.shared.data.auth.api.LoginApiData
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.device.api.DeviceApi
import com.yy.myuko.shared.data.feedback.FeedbackRepositoryImpl
import com.yy.myuko.shared.data.feedback.api.FeedbackApi
import com.yy.myuko.shared.data.profile.ProfileRepositoryImpl
import com.yy.myuko.shared.data.profile.api.ProfileApi
import com.yy.myuko.shared.data.profile.local.ProfileSettings
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.feedback.model.ReplyFeedbackInput
import com.yy.myuko.shared.domain.feedback.model.SubmitFeedbackInput
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.profile.model.UpdateProfileInput
import com.yy.myuko.shared.domain.profile.usecase.NicknameValidator
import com.yy.myuko.shared.domain.profile.usecase.UpdateProfileUseCase
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Profile, devices and feedback through the app's own data classes against the backend stand-in. */
class AccountDataTest {
    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            val request = HttpRequest.newBuilder(URI(server.baseUrl + rdicSemanticPath(op)))
                .header("X-ZQ-Semantic-Op", op).header("Content-Type", "application/json")
                .apply { authorization?.let { header("Authorization", it) } }
                .POST(HttpRequest.BodyPublishers.ofString(params ?: "{}")).build()
            return http.send(request, HttpResponse.BodyHandlers.ofString()).let { RdicResponse(it.statusCode(), it.body()) }
        }
    }
    private val factory = object : Settings.Factory {
        private val store = PropertiesSettings(Properties())
        override fun create(name: String?): Settings = store
    }
    private val session = AuthSessionManager(AuthSettings(factory, null))

    private fun login(account: String, deviceId: String) {
        server.answer("auth.register", """{"account":"$account","password":"secret1"}""", null)
        val reply = server.answer("auth.login", """{"account":"$account","password":"secret1","deviceId":"$deviceId"}""", null).second
        val data = Json { ignoreUnknownKeys = true }.decodeFromString(LoginApiData.serializer(), reply)
        session.onLoggedIn(data.userId, data.accessToken, data.refreshToken, data.expireTime, data.refreshExpireTime)
    }

    @Test
    fun profileLoadsUpdatesAndIsCachedPerUser() = runBlocking {
        login("dan@gmail.com", "d1")
        val repo = ProfileRepositoryImpl(ProfileApi(invoker, session), ProfileSettings(factory),
            { (session.loginState.value as? LoginState.LoggedIn)?.userId }, { false })
        val update = UpdateProfileUseCase(repo, NicknameValidator())
        assertEquals(ProfileError.NicknameEmpty, update(UpdateProfileInput(name = "  ")).leftOrNull())
        assertEquals(ProfileError.AvatarNotFound, update(UpdateProfileInput(avatarId = "zz")).leftOrNull())

        val updated = update(UpdateProfileInput(name = " Dan ", sex = 1, birthday = "2000-01-02")).getOrElse { error("$it") }
        assertEquals("Dan", updated.name)
        assertEquals(updated, repo.userProfile.value)
        assertTrue(repo.cachedProfileHasDetails(updated.id))
        assertEquals("2000-01-02", repo.cachedProfileOf(updated.id)!!.birthday)
        assertEquals(8, repo.getPresetAvatarPage().getOrNull()!!.list.size)
    }

    @Test
    fun devicesListRenameAndRemove() = runBlocking {
        login("eve@gmail.com", "e1")
        login("eve@gmail.com", "e2")
        val api = DeviceApi(invoker, session)
        val list = api.getDeviceList("e2").getOrElse { error("$it") }
        assertEquals(listOf("e1", "e2"), list.devices.map { it.deviceId })
        assertTrue(list.devices.single { it.deviceId == "e2" }.isCurrent)
        assertTrue(api.renameDevice("e1", "Tablet").isRight())
        assertTrue(api.deleteDevice("e1").isRight())
        assertEquals(listOf("e2"), api.getDeviceList("e2").getOrNull()!!.devices.map { it.deviceId })
        assertTrue(api.deleteDevice("e1").isLeft())
    }

    @Test
    fun feedbackSubmitListAndReply() = runBlocking {
        login("fay@gmail.com", "f1")
        val repo = FeedbackRepositoryImpl(FeedbackApi(invoker, session), null)
        val type = repo.getFeedbackTypes().getOrNull()!!.first()
        assertTrue(repo.submitFeedback(SubmitFeedbackInput(type = type.id, content = "   ")).isLeft())
        assertTrue(repo.submitFeedback(SubmitFeedbackInput(type = type.id, content = "画面卡顿")).isRight())
        val record = repo.getFeedbackList(1).getOrNull()!!.items.single()
        assertEquals(type.name, record.typeName)
        assertTrue(repo.replyFeedback(ReplyFeedbackInput(feedbackId = record.id, content = "补充：第二集")).isRight())
        val replies = repo.getFeedbackReplies(record.id, 1).getOrNull()!!
        assertEquals("补充：第二集", replies.replies.single().content)
        assertEquals("画面卡顿", replies.originalFeedback!!.content)
    }

    companion object {
        private lateinit var server: BackendServer
        private val http: HttpClient = HttpClient.newHttpClient()

        @BeforeClass @JvmStatic
        fun start() {
            server = BackendServer().also { it.start() }
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
