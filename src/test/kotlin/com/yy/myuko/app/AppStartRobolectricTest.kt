package com.yy.myuko.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.activity.compose.ComposeHostView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.instance.ResolutionContext
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The start of the app under Robolectric: the manifest's Application boots the Koin graph, the manifest's
 * activity (MainActivityTinker) shows the screen, and each frame asked for is written to a PNG.
 * `-Dmyuko.link=URI` starts it with a VIEW intent for URI, as a push click, a browser or a QR scan does.
 * The phone is online: its active network is Wi-Fi with validated internet access.
 *
 * As the start command (README, "Start"): `-Dmyuko.script=FILE` plays the input script in FILE, one step a
 * line: `tap X Y` (pixels), `tap "text"`, `swipe X1 Y1 X2 Y2` (pixels), `type "text"`, `back`, `wait MS`,
 * `shot NAME`; `#` starts a comment. `-Dmyuko.out=DIR` is where the PNGs go (target/start by default).
 * Without a script it takes the splash, passes the new-user guide, takes the home screen, and checks that
 * every definition of the graph resolves and that the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class AppStartRobolectricTest {
    private val out = File(System.getProperty("myuko.out") ?: "target/start").apply { mkdirs() }
    private var nanoTime = 0L
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private var heard: Set<ConnectivityManager.NetworkCallback>? = null

    /** The Application's Koin graph is global: the next Robolectric test starts its own. */
    @After
    fun stopGraph() = org.koin.core.context.stopKoin()

    /** The phone's network: the active one is Wi-Fi with validated internet access. */
    @Before
    fun wifi() {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        announceNetwork()
        // The user has let the app install packages (its manifest asks REQUEST_INSTALL_PACKAGES), so an update's install starts.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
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

    @Test
    fun start() {
        val koin = KoinPlatform.getKoin()
        // -Dmyuko.screen=QUALIFIERS holds the phone otherwise, e.g. w640dp-h360dp-land: turned to landscape.
        System.getProperty("myuko.screen")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val activity = Robolectric.buildActivity(MainActivityTinker::class.java, System.getProperty("myuko.link")?.let { android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(it)) }).setup().get()
        val host = requireNotNull(ComposeHostView.of(activity)) { "MainActivity set no Compose content" }
        val script = System.getProperty("myuko.script")?.takeIf { it.isNotBlank() }?.let(::File)
        if (script != null) {
            script.readLines().forEachIndexed { i, line -> step(host, line.substringBefore('#').trim(), i + 1) }
            return
        }
        shot(host, "splash")
        // A first start shows the new-user guide (within five seconds); its button goes on to the home screen.
        repeat(50) { if (host.findText("立即开启") == null) advance(host, 100) }
        host.findText("立即开启")?.let { host.tap(it.x, it.y) }
        repeat(50) { if (host.findText("搜索你感兴趣的内容") == null) advance(host, 100) }
        shot(host, "home")
        assertEquals(emptyList<String>(), unresolved(koin))
        assertTrue("the home screen's search box is not showing", host.findText("搜索你感兴趣的内容") != null)
    }

    private fun step(host: ComposeHostView, line: String, n: Int) {
        if (line.isEmpty()) return
        val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        when (words[0]) {
            "tap" -> {
                val at = if (words.size == 3 && words[1].toFloatOrNull() != null) androidx.compose.ui.geometry.Offset(words[1].toFloat(), words[2].toFloat())
                else host.findText(words[1]) ?: error("line $n: no \"${words[1]}\" on the screen")
                host.tap(at.x, at.y)
            }
            "swipe" -> host.swipe(androidx.compose.ui.geometry.Offset(words[1].toFloat(), words[2].toFloat()),
                androidx.compose.ui.geometry.Offset(words[3].toFloat(), words[4].toFloat()))
            "type" -> assertTrue("line $n: no text field has focus", host.typeText(words[1]))
            "back" -> host.pressBack()
            "wait" -> advance(host, words[1].toLong())
            "shot" -> shot(host, words[1])
            else -> error("line $n: unknown step '${words[0]}'")
        }
        advance(host, FRAME_MS)
    }

    /** Lets [ms] pass: the main looper and the frames in steps of one frame, background threads in real time. */
    private fun advance(host: ComposeHostView, ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, FRAME_MS)
            announceNetwork()
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            nanoTime += step * 1_000_000
            host.renderPng(nanoTime)
            left -= step
        }
    }

    private fun shot(host: ComposeHostView, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        File(out, "$name.png").writeBytes(host.renderPng(nanoTime))
        println("start: wrote ${File(out, "$name.png")}")
    }

    /** Definitions of the graph that fail for want of another definition. */
    @OptIn(KoinInternalApi::class)
    private fun unresolved(koin: org.koin.core.Koin): List<String> =
        koin.instanceRegistry.instances.values.distinct()
            .filter { it.beanDefinition.scopeQualifier == koin.scopeRegistry.rootScope.scopeQualifier }
            .mapNotNull { factory ->
            val cause = runCatching { factory.get(ResolutionContext(koin.logger, koin.scopeRegistry.rootScope, factory.beanDefinition.primaryType, null, null)) }
                .exceptionOrNull() ?: return@mapNotNull null
            generateSequence(cause) { it.cause }.firstOrNull { it is NoDefinitionFoundException }
                ?.let { "${factory.beanDefinition}: ${it.message}" }
        }

    companion object {
        private const val FRAME_MS = 16L

        @BeforeClass
        @JvmStatic
        fun backend() {
            // The app's API server is the stand-in in stubs/backend unless the command line names one.
            if (System.getProperty("ktor.client.request.url") == null) {
                System.setProperty("ktor.client.request.url", "http://127.0.0.1:" + backend.BackendServer().start())
                System.setProperty("addressing.appId", "")
                System.setProperty("mmtls.enabled", "false")
            }
            if (System.getProperty("hotplug.baseUrl") == null) {
                System.setProperty("hotplug.baseUrl", System.getProperty("ktor.client.request.url") + "/hotplug/")
            }
            // Casting searches this machine, not the SSDP group: the TV stand-in (stubs/dlna) answers there, in-process with -Dmyuko.tv=true.
            if (System.getProperty("cast.ssdp.address") == null) {
                val tvPort = if (System.getProperty("myuko.tv") == "true") dlna.DlnaTvServer().start() else 1901
                System.setProperty("cast.ssdp.address", "127.0.0.1:$tvPort")
            }
        }
    }
}
