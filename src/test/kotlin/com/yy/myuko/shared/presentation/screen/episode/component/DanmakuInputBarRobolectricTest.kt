/*
 * Hosts `DanmakuInputBar` in a Robolectric activity inside `AnimatedVisibility`. Compose state
 * plays the page's open flag, draft text and reset version. Frames are rendered by hand to check
 * that one back press closes the input, and that sending a typed draft closes it too.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuInputDraft
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.finishSending
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DanmakuInputBarRobolectricTest {
    /** As on the episode page: the bar shows while open, focusing it opens it, a sent draft (spaces and all) is cleared. */
    @Test
    fun oneBackClosesTheInputAndSoDoesASend() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var open by mutableStateOf(true)
        var draft by mutableStateOf("")
        // Raised by `finishSending` with each send, alongside the cleared draft text.
        var reset by mutableStateOf(0L)
        activity.setContent {
            AnimatedVisibility(open) {
                // The send callback runs `finishSending` over the current draft and writes its
                // text and reset version back, so the bar recomposes with the cleared draft.
                DanmakuInputBar({ content, _ -> finishSending(DanmakuInputDraft(draft, reset), content, true).let { draft = it.text; reset = it.resetVersion } }, DanmakuSendConfig(), {}, draft, reset, false, { draft = it },
                    { open = true }, { open = false }, { open = true })
            }
        }
        val host = ComposeHostView.of(activity)!!
        var frame = 0L
        // Each frame's time rises by 16 000 000. Idling the main looper after each render runs
        // posted work, and 30 frames let animations settle.
        fun frames() = repeat(30) { host.renderPng(++frame * 16_000_000L); shadowOf(Looper.getMainLooper()).idle() }
        frames()
        host.pressBack()
        frames()
        assertFalse("one back leaves the input open", open)
        open = true
        frames()
        // The leading space is kept on purpose: a draft that starts with a space must still be
        // sendable.
        assertTrue(host.typeText(" 前方高能"))
        frames()
        // Taps the centre of the send label's text.
        host.findText("发送")!!.let { host.tap(it.x, it.y) }
        frames()
        assertFalse("a send leaves the input open", open)
    }
}
