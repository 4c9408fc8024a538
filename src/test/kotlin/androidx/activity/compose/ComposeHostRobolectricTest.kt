/*
 * Drives Compose content inside a Robolectric activity through ComposeHostView, which renders a
 * frame at a given frame time and returns PNG bytes, finds on-screen text and injects taps. The
 * first test checks that rememberDeferredUntilFrames turns ready only after enough renders. The
 * second checks that a toast shown through GlobalToaster inside ToastHost lets taps through to the
 * content below it.
 */
package androidx.activity.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.widgets.toast.GlobalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastHost
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeHostRobolectricTest {
    @Test
    fun hostedContentAdvancesOneStagePerRenderedFrame() {
        // setup() takes the activity through create, start and resume, so the content set below
        // attaches to a live window.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val ready by rememberDeferredUntilFrames(frames = 3, key = "k")
            BasicText(if (ready) "ready" else "waiting")
        }
        val host = ComposeHostView.of(activity)!!
        val png = host.renderPng(0L)
        // The very first render must already produce a PNG; only the four-byte signature prefix is
        // compared.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        assertNotNull(host.findText("waiting"))
        host.renderPng(16_000_000L)
        // After two renders, the three-frame deferral has not yet run out, so the text still reads
        // waiting.
        assertNull(host.findText("ready"))
        // Three more renders at 32, 48 and 64 million carry it past the deferral; each render gets
        // a later frame time than the one before.
        repeat(3) { host.renderPng(32_000_000L + it * 16_000_000L) }
        assertNotNull(host.findText("ready"))
    }

    @Test
    fun aTapWhileAToastShowsReachesTheScreenBelow() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var taps = 0
        // The full-screen clickable box under the toast host counts every tap that reaches it.
        activity.setContent { ToastHost { Box(Modifier.fillMaxSize().clickable { taps++ }) } }
        val host = ComposeHostView.of(activity)!!
        host.renderPng(0L)
        // Runs main-looper work queued by the first render before the toast is shown.
        shadowOf(Looper.getMainLooper()).idle()
        GlobalToaster.show("saved")
        // Twenty rounds of idling the looper and rendering a frame let the toast appear; each
        // frame time is 16 million after the last.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            host.renderPng((it + 1) * 16_000_000L)
        }
        val toast = host.findText("saved")!!
        // One tap lands on the toast text and one on a corner away from it; the count of 2 means
        // the toast blocked neither.
        host.tap(toast.x, toast.y)
        host.tap(10f, 10f)
        assertEquals(2, taps)
    }
}
