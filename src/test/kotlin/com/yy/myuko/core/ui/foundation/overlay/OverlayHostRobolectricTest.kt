/*
 * Drives OverlayHost inside a Robolectric activity with one provider that defers while gated and
 * two queue overlays that log every event they draw into one shared list. The test raises the
 * gate, makes a request to one queue, lowers the gate again, and renders frames after each step so
 * that every change is composed. It then checks that the set of drawn entries holds only the
 * requested event: the gated provider draws nothing, and the other queue draws nothing because it
 * was never asked.
 */
package com.yy.myuko.core.ui.foundation.overlay

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayHostRobolectricTest {
    /**
     * Records each event it draws as name:event in the shared list, so the test can tell which
     * queue drew what.
     */
    private class Queue(private val name: String, override val zIndex: Int, private val drawn: MutableList<String>) :
        QueueOverlay<String, Unit>() {
        override val timeoutResult = Unit

        @Composable
        override fun Overlay(event: String, onComplete: (Unit) -> Unit) {
            drawn += "$name:$event"
        }
    }

    /**
     * Draws nothing and only sets deferWhileGated, so the gate acts on it while the two queues
     * stay visible to the host.
     */
    private class GatedGuide : OverlayProvider {
        override val deferWhileGated = true

        @Composable
        override fun Content() = Unit
    }

    /** As at the app's start, the mandatory-update hold gates a provider while another holds a request: each draws only its own. */
    @Test
    fun aGatedProviderLeavesEachOtherOverlayItsOwnRequests() {
        val drawn = mutableListOf<String>()
        val incentive = Queue("incentive", 10, drawn)
        val rewarded = Queue("rewarded", 20, drawn)
        // Held in Compose state so that changing it recomposes OverlayHost with the new gate
        // value.
        var gated by mutableStateOf(false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OverlayHost(listOf(GatedGuide(), incentive, rewarded), gated) {} }
        val host = ComposeHostView.of(activity)!!
        var frame = 0L
        // Renders five frames 16 ms apart (frame times are in nanoseconds) and idles the main
        // looper after each, so that posted work and recomposition run before the next step.
        fun frames() = repeat(5) { host.renderPng(++frame * 16_000_000L); shadowOf(Looper.getMainLooper()).idle() }
        frames()
        // The gate is raised before the request so that the request arrives while the provider is
        // held.
        gated = true
        frames()
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) { rewarded.request("ad") }
        frames()
        gated = false
        frames()
        // Comparing as a set ignores how often the event was drawn across frames; only its
        // presence and the absence of any incentive entry matter.
        assertEquals(setOf("rewarded:ad"), drawn.toSet())
    }
}
