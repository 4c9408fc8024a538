/*
 * Renders `EpisodeBottomSheet` with three episodes and episode 1 as the playing one. After letting
 * it settle, it captures a frame and samples the pixels around each title to check that only the
 * first is drawn in red.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpisodeBottomSheetRobolectricTest {
    /** The layouts hand the sheet the playing episode's number (displayEpisodeNum): that episode is marked, in red. */
    @Test
    fun theSheetMarksTheEpisodeThatPlays() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val episodes = (1..3).map { EpisodeUiItem(it, "第${it}集", "第${it}集", emptyList()) }
        activity.setContent { EpisodeBottomSheet(true, episodes, 1, null, false, {}, {}) }
        val host = ComposeHostView.of(activity)!!
        var frame = 0L
        fun render() = host.renderPng(++frame * 16_000_000L).also { shadowOf(Looper.getMainLooper()).idle() }
        // 60 frames let the sheet's opening animation finish before the frame that is sampled.
        repeat(60) { render() }
        // One more frame is rendered and decoded into an image for pixel reads.
        val screen = ImageIO.read(render().inputStream())
        fun marked(text: String): Boolean {
            val at = host.findText(text)!!
            // Searches a 33×17 pixel box around the title's centre. A pixel counts as red when its
            // red channel beats green by more than 80, e.g. 0xFFFF0000 gives 255 − 0 = 255, while
            // white gives 0.
            return (-16..16).any { dx -> (-8..8).any { dy ->
                val rgb = screen.getRGB(at.x.toInt() + dx, at.y.toInt() + dy)
                (rgb shr 16 and 0xff) - (rgb shr 8 and 0xff) > 80
            } }
        }
        assertEquals(listOf(true, false, false), listOf("第1集", "第2集", "第3集").map(::marked))
    }
}
