package com.yy.myuko.app

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.activity.compose.ComposeHostView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/** The app in landscape against the backend stand-in: a film played full screen shows no internal key of its playback session. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w640dp-h360dp-land")
class FullscreenPlaybackRobolectricTest {
    @After
    fun stopGraph() = org.koin.core.context.stopKoin()

    @Test
    fun fullscreenPlaybackShowsNoSessionKey() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val host = ComposeHostView.of(Robolectric.buildActivity(MainActivityTinker::class.java).setup().get())!!
        var now = 0L
        var keyShownAtMs: Long? = null
        fun advance(ms: Long) = repeat((ms / 16).toInt()) {
            Thread.sleep(16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            host.renderPng(++now * 16_000_000L)
            if (keyShownAtMs == null && host.findText("Remote(url=") != null) keyShownAtMs = now * 16
        }
        // The new-user guide, the seed's popup notice, then the first banner (星之旅人), its player and its full screen.
        advance(2_000)
        host.findText("立即开启")?.let { host.tap(it.x, it.y) }
        advance(3_000)
        host.findText("完成")?.let { host.tap(it.x, it.y) }
        advance(1_000)
        host.tap(320f, 150f)
        advance(3_000)
        host.tap(150f, 180f)
        advance(3_000)
        host.tap(275f, 336f)
        advance(8_000)
        assertEquals(null, keyShownAtMs)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
