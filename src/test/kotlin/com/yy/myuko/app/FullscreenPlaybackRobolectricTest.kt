package com.yy.myuko.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app in landscape against the backend stand-in: a film played full screen shows no internal key of its playback session;
 * after a trip to the background, a pause that the page's sheets hold is let go when they close.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w640dp-h360dp-land")
class FullscreenPlaybackRobolectricTest {
    private val app = AppScreen(Intent(Intent.ACTION_VIEW, Uri.parse("myuko://video/301")))

    @After
    fun stopGraph() {
        app.close()
        org.koin.core.context.stopKoin()
    }

    @Test
    fun fullscreenPlaybackShowsNoSessionKey() {
        var keyShownAtMs: Long? = null
        app.onFrame = { if (keyShownAtMs == null && app.host.findText("Remote(url=") != null) keyShownAtMs = app.nanoTime / 1_000_000 }
        // A link to 星之旅人 opens its page once past the new-user guide; then its player and its full screen.
        app.passGuide()
        app.await("播放")
        app.host.tap(150f, 180f)
        app.await("暂停")
        app.tap("横屏全屏")
        app.advance(8_000)
        assertEquals(null, keyShownAtMs)
    }

    @Test
    fun theBlockedWordsScreenClosedAfterATripToTheBackgroundPlaysOn() {
        app.passGuide()
        app.await("播放")
        app.host.tap(150f, 180f)
        app.await("暂停")
        app.tap("横屏全屏")
        app.advance(3_000)
        app.away(2_000)
        // The danmaku settings' blocked-words screen pauses the video while it shows; closing it plays on.
        app.host.tap(320f, 180f)
        app.tap("弹幕设置")
        app.advance(1_500)
        app.host.swipe(Offset(450f, 320f), Offset(450f, 40f))
        app.advance(1_000)
        app.tap("管理屏蔽词")
        app.await("还没有添加屏蔽词")
        app.tap("返回弹幕设置")
        app.advance(1_000)
        app.host.tap(100f, 180f)
        app.advance(3_000)
        app.host.tap(320f, 180f)
        app.await("暂停")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
