package com.yy.myuko.app

import android.content.Intent
import android.net.Uri
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app against the backend stand-in: leaving the episode page keeps the position played in the history; a tap on a
 * danmaku scrolling over the portrait player opens its menu.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class HistoryPositionRobolectricTest {
    private val app = AppScreen(Intent(Intent.ACTION_VIEW, Uri.parse("myuko://video/301")))

    @After
    fun stopGraph() {
        app.close()
        org.koin.core.context.stopKoin()
    }

    @Test
    fun leavingTheEpisodePageKeepsThePositionPlayed() {
        // A link to 星之旅人 opens its page once past the new-user guide; a tap on the player plays it.
        app.passGuide()
        app.await("播放")
        app.host.tap(180f, 100f)
        app.await("暂停")
        app.advance(10_000)
        app.host.pressBack()
        app.await("搜索你感兴趣的内容")
        app.advance(2_000)
        val rows = runBlocking { KoinPlatform.getKoin().get<PlayHistoryRepository>().getLocalVideoHistories() }.getOrNull().orEmpty()
        assertTrue(rows.toString(), rows.single { it.videoId == "301" }.playPositionMs >= 5_000)
    }

    @Test
    fun aTapOnAScrollingDanmakuOpensItsMenu() {
        app.passGuide()
        app.await("播放")
        app.host.tap(180f, 100f)
        app.await("暂停")
        // The seed's danmaku of 星之旅人 scroll along the player's top; a tap where they pass, until one's menu opens.
        repeat(100) {
            app.host.tap(140f, 10f)
            app.advance(100)
            if (app.host.findText("复制") != null) return
        }
        fail("no danmaku menu opened")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
