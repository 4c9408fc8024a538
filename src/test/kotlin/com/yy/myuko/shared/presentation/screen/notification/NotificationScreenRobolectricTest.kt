/*
 * Renders NotificationScreen in a Robolectric activity, logged in as notice01, with a real
 * NotificationRepositoryImpl and AuthRepositoryImpl on an in-process BackendServer. The system
 * session's unread count is read straight from the server's msg.sessions answer, not through the
 * app. The screen is driven frame by frame until both notices show and the count falls from 2 to
 * 0. That shows the screen both loaded the list and marked the session read.
 */
package com.yy.myuko.shared.presentation.screen.notification

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import backend.BackendServer
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.notification.NotificationRepositoryImpl
import com.yy.myuko.shared.data.notification.api.NotificationApi
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.notification.NotificationRepository
import com.yy.myuko.shared.domain.notification.usecase.GetMessagesUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkReadUseCase
import com.yy.myuko.testing.StandInClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.bind
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 系统通知 against the backend stand-in: the screen lists the seed's notices and marks the session read. */
@RunWith(RobolectricTestRunner::class)
class NotificationScreenRobolectricTest {
    @After
    fun stopGraph() = stopKoin()

    @Test
    fun theSeedNoticesAreListedAndTheirUnreadCountClears() {
        val server = BackendServer()
        val login = StandInClient.loginInProcess(server, "notice01")
        val userId = login["userId"]!!.jsonPrimitive.content
        val token = login["accessToken"]!!.jsonPrimitive.content
        val factory = StandInClient.newStoreSettings()
        val settings = AuthSettings(factory, null)
        val session = AuthSessionManager(settings)
        session.onLoggedIn(userId, token, null, null, null)
        val invoker = StandInClient.inProcess(server)
        val repository = NotificationRepositoryImpl(NotificationApi(invoker, session), RawResponseCache(factory, "notice"), { "user:$userId" })
        // A credential store that remembers nothing: reads return null and writes are dropped.
        val credentials = object : RememberedCredentialStore {
            override fun read(): RememberedCredential? = null
            override fun readPassword(account: String): String? = null
            override fun save(account: String, password: String) = Unit
            override fun clearPassword() = Unit
        }
        startKoin {
            modules(module {
                // The screen resolves these four from Koin. AuthRepositoryImpl is bound to its
                // interface so a lookup of AuthRepository finds it.
                single { AuthRepositoryImpl(UserAuthApi(invoker, session), session, settings, credentials, { null }) } bind AuthRepository::class
                single<NotificationRepository> { repository }
                single { GetMessagesUseCase(get()) }
                single { MarkReadUseCase(get()) }
            })
        }
        // Parses the grid from msg.sessions, picks the entry whose sessionId is system and returns
        // its unreadCount. It throws if no such entry exists.
        fun systemUnread() = Json.parseToJsonElement(server.answer("msg.sessions", "{}", "Bearer $token").second)
            .jsonObject["grid"]!!.jsonArray.map { it.jsonObject }.first { it["sessionId"]!!.jsonPrimitive.content == "system" }["unreadCount"]!!.jsonPrimitive.int
        // The seed gives this user two unread system notices.
        assertEquals(2, systemUnread())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MyukoTheme { NotificationScreen(onBack = {}) } }
        val host = ComposeHostView.of(activity)!!
        // Counts rendered frames. Each frame's time is the count times 16,000,000, so frame times
        // only grow.
        var frame = 0L
        // Polls up to 250 rounds. A round that is still waiting sleeps 20 ms, drains the main
        // looper and renders a frame. Once 更新说明 is on screen and the count is 0, the remaining
        // rounds do nothing, so the wait lasts about 5 seconds at most plus rendering time.
        repeat(250) {
            if (host.findText("更新说明") == null || systemUnread() != 0) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                host.renderPng(++frame * 16_000_000L)
            }
        }
        assertNotNull(host.findText("欢迎使用"))
        assertNotNull(host.findText("更新说明"))
        assertEquals(0, systemUnread())
    }
}
