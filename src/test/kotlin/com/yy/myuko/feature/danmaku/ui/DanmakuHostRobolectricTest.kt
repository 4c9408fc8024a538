/*
 * Renders a danmaku host inside a Robolectric activity and checks the pixels of one frame. The
 * host sits over a black full-size box. A frame is rendered before anything is sent. A white TOP
 * danmaku marked as the user's own is then sent through the host state, and a later frame is
 * decoded and scanned for a white pixel near the top.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.yy.myuko.feature.danmaku.api.DanmakuContent
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DanmakuHostRobolectricTest {
    @Test
    fun aSentDanmakuIsDrawnInItsOwnColourOverItsOutline() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val state = DanmakuHostState()
        activity.setContent { Box(Modifier.fillMaxSize().background(Color.Black)) { DanmakuHost(state) } }
        val host = ComposeHostView.of(activity)!!
        // Renders a first frame with nothing sent, so the frame checked below is drawn after the
        // send.
        host.renderPng(0L)
        // TOP is expected to place the text near the top edge, which is the band the pixel scan
        // below covers.
        val info = DanmakuInfo("d1", DanmakuContent(0L, Color.White.toArgb(), "弹幕弹幕", DanmakuLocation.TOP), isSelf = true)
        runBlocking { state.send(DanmakuPresentation(info)) }
        // Renders at a later frame time and decodes the returned PNG bytes with ImageIO.
        val image = ImageIO.read(ByteArrayInputStream(host.renderPng(16_000_000L)))
        // The white fill shows on the black page; an outline painted again in its place would leave it black.
        val white = (0 until image.width).any { x -> (0 until 40).any { y -> image.getRGB(x, y) and 0xFFFFFF == 0xFFFFFF } }
        // Masking with 0xFFFFFF drops the alpha byte, so only RGB is compared; a single pure white
        // pixel is enough to pass.
        assertTrue(white)
    }
}
