package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeHostRobolectricTest {
    @Test
    fun hostedContentAdvancesOneStagePerRenderedFrame() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val ready by rememberDeferredUntilFrames(frames = 3, key = "k")
            BasicText(if (ready) "ready" else "waiting")
        }
        val host = ComposeHostView.of(activity)!!
        val png = host.renderPng(0L)
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        assertNotNull(host.findText("waiting"))
        host.renderPng(16_000_000L)
        assertNull(host.findText("ready"))
        repeat(3) { host.renderPng(32_000_000L + it * 16_000_000L) }
        assertNotNull(host.findText("ready"))
    }
}
