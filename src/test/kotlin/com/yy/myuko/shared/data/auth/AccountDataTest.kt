/*
 * Drives the app's profile, device and feedback data classes against a BackendServer started
 * in-process once per class and stopped after all tests. Each test logs in through
 * StandInClient.loginInProcess and decodes the reply into LoginApiData. It hands the tokens to a
 * session built over a shared settings store, so the API classes then call the server over HTTP as
 * that user. Every test uses its own account because the one server and its data persist across
 * the tests.
 */
package com.yy.myuko.shared.data.auth

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.shared.data.auth.api.LoginApiData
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
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Profile, devices and feedback through the app's own data classes against the backend stand-in. */
class AccountDataTest {
    /**
     * The property is built when JUnit creates each test instance, which happens after the
     * BeforeClass method has set server.
     */
    private val invoker = StandInClient.overHttp(server)
    private val factory = StandInClient.sharedStoreSettings()
    /**
     * The session keeps its state in the same settings factory that ProfileSettings reads below.
     */
    private val session = StandInClient.session(factory)

    /**
     * Logs in without HTTP and drops unknown reply fields while decoding. It then marks the
     * session LoggedIn with the returned user id, both tokens and both expiry times.
     */
    private fun login(account: String, deviceId: String) {
        val reply = StandInClient.loginInProcess(server, account, deviceId)
        val data = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(LoginApiData.serializer(), reply)
        session.onLoggedIn(data.userId, data.accessToken, data.refreshToken, data.expireTime, data.refreshExpireTime)
    }

    @Test
    fun profileLoadsUpdatesAndIsCachedPerUser() = runBlocking {
        login("dan@gmail.com", "d1")
        // The third argument yields the user id only while the session is LoggedIn, otherwise
        // null. The fourth always returns false.
        val repo = ProfileRepositoryImpl(ProfileApi(invoker, session), ProfileSettings(factory),
            { (session.loginState.value as? LoginState.LoggedIn)?.userId }, { false })
        val update = UpdateProfileUseCase(repo, NicknameValidator())
        // Both calls fail: a blank nickname comes back as NicknameEmpty and an unknown avatar id
        // as AvatarNotFound.
        assertEquals(ProfileError.NicknameEmpty, update(UpdateProfileInput(name = "  ")).leftOrNull())
        assertEquals(ProfileError.AvatarNotFound, update(UpdateProfileInput(avatarId = "zz")).leftOrNull())

        // The name is sent padded with spaces, and the updated profile holds it as Dan.
        val updated = update(UpdateProfileInput(name = " Dan ", sex = 1, birthday = "2000-01-02")).getOrElse { error("$it") }
        assertEquals("Dan", updated.name)
        // A successful update is pushed into userProfile and cached under the user's id together
        // with its details, such as the birthday.
        assertEquals(updated, repo.userProfile.value)
        assertTrue(repo.cachedProfileHasDetails(updated.id))
        assertEquals("2000-01-02", repo.cachedProfileOf(updated.id)!!.birthday)
        // The preset avatar page from this server holds eight entries.
        assertEquals(8, repo.getPresetAvatarPage().getOrNull()!!.list.size)
    }

    @Test
    fun devicesListRenameAndRemove() = runBlocking {
        // Logging the same account in from two device ids lists both devices in login order, and
        // the caller's device e2 is marked current.
        login("eve@gmail.com", "e1")
        login("eve@gmail.com", "e2")
        val api = DeviceApi(invoker, session)
        val list = api.getDeviceList("e2").getOrElse { error("$it") }
        assertEquals(listOf("e1", "e2"), list.devices.map { it.deviceId })
        assertTrue(list.devices.single { it.deviceId == "e2" }.isCurrent)
        assertTrue(api.renameDevice("e1", "Tablet").isRight())
        assertTrue(api.deleteDevice("e1").isRight())
        assertEquals(listOf("e2"), api.getDeviceList("e2").getOrNull()!!.devices.map { it.deviceId })
        // Deleting a device that has already been removed comes back as Left.
        assertTrue(api.deleteDevice("e1").isLeft())
    }

    @Test
    fun feedbackSubmitListAndReply() = runBlocking {
        login("fay@gmail.com", "f1")
        val repo = FeedbackRepositoryImpl(FeedbackApi(invoker, session), null)
        val type = repo.getFeedbackTypes().getOrNull()!!.first()
        // Content made only of spaces is refused.
        assertTrue(repo.submitFeedback(SubmitFeedbackInput(type = type.id, content = "   ")).isLeft())
        assertTrue(repo.submitFeedback(SubmitFeedbackInput(type = type.id, content = "画面卡顿")).isRight())
        // Page one holds exactly the one submitted record, and its type name matches the chosen
        // type.
        val record = repo.getFeedbackList(1).getOrNull()!!.items.single()
        assertEquals(type.name, record.typeName)
        assertTrue(repo.replyFeedback(ReplyFeedbackInput(feedbackId = record.id, content = "补充：第二集")).isRight())
        // The replies page carries the added reply together with the original feedback's content.
        val replies = repo.getFeedbackReplies(record.id, 1).getOrNull()!!
        assertEquals("补充：第二集", replies.replies.single().content)
        assertEquals("画面卡顿", replies.originalFeedback!!.content)
    }

    /**
     * BeforeClass runs before any test instance exists, so the property initializers above can
     * read server; AfterClass stops it after the last test.
     */
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun start() {
            server = BackendServer().also { it.start() }
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }
}
