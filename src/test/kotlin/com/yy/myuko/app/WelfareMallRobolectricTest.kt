package com.yy.myuko.app

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.activity.compose.ComposeHostView
import androidx.compose.ui.geometry.Offset
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/** The 福利 tab's 商城 against the backend stand-in: 权益商城 while the store entry is on, the coin exchange (a guest's login prompt) once the benefit centre is off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class WelfareMallRobolectricTest {
    @After
    fun stopGraph() {
        org.koin.core.context.stopKoin()
        BenefitCenterSwitch.update(BenefitSwitches.noConfig)
    }

    @Test
    fun theMallOpensTheStoreOnlyWhileTheStoreEntryIsOn() {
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
        /** Lets frames pass until [text] shows on the screen and stands still (30 s at most); gives where it shows. */
        fun await(text: String): Offset {
            var last: Offset? = null
            repeat(30_000 / 16) {
                val at = host.findText(text)?.takeIf { it.x > 0f && it.y > 0f }
                if (at != null && at == last) return at
                last = at
                advance(16)
            }
            throw AssertionError("no \"$text\" on the screen within 30 s")
        }
        await("立即开启").let { host.tap(it.x, it.y) }
        await("完成")
        // The popup notice takes a tap once it has settled: tapped until it has closed.
        repeat(60) { host.findText("完成")?.let { host.tap(it.x, it.y); advance(500) } }
        await("福利").let { host.tap(it.x, it.y) }
        await("商城").let { host.tap(it.x, it.y) }
        await("权益商城")
        host.pressBack()
        // A server that turns the centre off: the same button opens the coin exchange, which asks a guest to log in.
        BenefitCenterSwitch.update(BenefitCenterSwitch.rawSwitches.value.copy(center = false))
        await("商城").let { host.tap(it.x, it.y) }
        await("登录后即可兑换会员")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
