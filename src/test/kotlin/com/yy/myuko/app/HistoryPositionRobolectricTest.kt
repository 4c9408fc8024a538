package com.yy.myuko.app

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.activity.compose.ComposeHostView
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/** The app against the backend stand-in: leaving the episode page keeps the position played in the history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class HistoryPositionRobolectricTest {
    @After
    fun stopGraph() = org.koin.core.context.stopKoin()

    @Test
    fun leavingTheEpisodePageKeepsThePositionPlayed() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val host = ComposeHostView.of(Robolectric.buildActivity(MainActivityTinker::class.java).setup().get())!!
        var now = 0L
        fun advance(ms: Long) = repeat((ms / 16).toInt()) {
            Thread.sleep(16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            host.renderPng(++now * 16_000_000L)
        }
        // The new-user guide, the seed's popup notice, then the first banner (星之旅人) and its player.
        advance(2_000)
        host.findText("立即开启")?.let { host.tap(it.x, it.y) }
        advance(3_000)
        host.findText("完成")?.let { host.tap(it.x, it.y) }
        advance(1_000)
        host.tap(40f, 200f)
        advance(3_000)
        host.tap(180f, 100f)
        advance(10_000)
        host.pressBack()
        advance(2_000)
        val rows = runBlocking { KoinPlatform.getKoin().get<PlayHistoryRepository>().getLocalVideoHistories() }.getOrNull().orEmpty()
        assertTrue(rows.toString(), rows.single { it.videoId == "301" }.playPositionMs >= 5_000)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
