package com.yy.myuko.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.activity.compose.ComposeHostView
import androidx.compose.ui.geometry.Offset
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The app under Robolectric on a phone online over Wi-Fi, as the app tests drive it: frames pass in steps of
 * one frame (background threads in real time), and a test waits for what it taps, so that a slow or busy
 * machine only makes it wait longer.
 */
class AppScreen(private val intent: Intent? = null) {
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private var heard: Set<ConnectivityManager.NetworkCallback>? = null
    var nanoTime = 0L
        private set

    /** Runs after each frame. */
    var onFrame: () -> Unit = {}

    private var activity: ActivityController<MainActivityTinker>? = null

    /** The manifest's activity, started with [intent] at the first use. */
    val host: ComposeHostView by lazy {
        val started = Robolectric.buildActivity(MainActivityTinker::class.java, intent).setup().also { activity = it }
        requireNotNull(ComposeHostView.of(started.get())) { "MainActivity set no Compose content" }
    }

    init {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        announceNetwork()
    }

    /** Tells the network callbacks registered since the last call of the active network, as the system does. */
    private fun announceNetwork() {
        val callbacks = shadowOf(connectivity).networkCallbacks
        if (heard?.containsAll(callbacks) == true) return
        heard = callbacks
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** Ends the activity, and with it the screen's effects: none outlives its test to take the next test's links. */
    fun close() {
        activity?.pause()?.stop()?.destroy()
    }

    /** Puts the app in the background for [ms] and brings it back, as the home key and a return to the app do. */
    fun away(ms: Long) {
        activity?.pause()?.stop()
        advance(ms)
        activity?.restart()?.resume()
    }

    /** Lets [ms] pass: the main looper and the frames in steps of one frame, background threads in real time. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, FRAME_MS)
            announceNetwork()
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            nanoTime += step * 1_000_000
            host.renderPng(nanoTime)
            onFrame()
            left -= step
        }
    }

    /** Lets frames pass until [text] shows where [where] holds (on the screen) and stands still (30 s at most); gives where it shows. */
    fun await(text: String, where: (Offset) -> Boolean = ::onScreen): Offset {
        var last: Offset? = null
        repeat((WAIT_MS / FRAME_MS).toInt()) {
            val at = host.findText(text)?.takeIf(where)
            if (at != null && at == last) return at
            last = at
            advance(FRAME_MS)
        }
        throw AssertionError("no \"$text\" on the screen within ${WAIT_MS / 1000} s")
    }

    fun tap(text: String, where: (Offset) -> Boolean = ::onScreen) = await(text, where).let { host.tap(it.x, it.y) }

    /** Passes the new-user guide, to the home screen or the page that [intent] links to. */
    fun passGuide() = tapUntilGone("立即开启")

    /** Passes the new-user guide and the seed's popup notice to the home screen. */
    fun toHome() {
        passGuide()
        // A dialog takes a tap only once it has settled, and its window outlives its text by its exit frames.
        tapUntilGone("完成")
        advance(1_000)
    }

    /** Taps [text] once it shows, and again each half second until it has gone. */
    private fun tapUntilGone(text: String) {
        await(text)
        repeat((WAIT_MS / 500).toInt()) { host.findText(text)?.let { host.tap(it.x, it.y); advance(500) } ?: return }
        throw AssertionError("\"$text\" still on the screen after ${WAIT_MS / 1000} s of taps")
    }

    private fun onScreen(at: Offset) = RuntimeEnvironment.getApplication().resources.displayMetrics.let {
        at.x > 0f && at.y > 0f && at.x < it.widthPixels && at.y < it.heightPixels
    }

    private companion object {
        const val FRAME_MS = 16L
        const val WAIT_MS = 30_000L
    }
}
