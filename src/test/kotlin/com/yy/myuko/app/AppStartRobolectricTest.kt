package com.yy.myuko.app

import android.os.Looper
import androidx.activity.compose.ComposeHostView
import java.io.File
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start of the app under Robolectric: the manifest's Application boots the Koin graph, the manifest's
 * activity (MainActivityTinker) shows the screen, and each frame asked for is written to a PNG.
 * `-Dmyuko.link=URI` starts it with a VIEW intent for URI, as a push click, a browser or a QR scan does.
 * The phone is online: its active network is Wi-Fi with validated internet access.
 *
 * As the start command (README, "Start"): `-Dmyuko.script=FILE` plays the input script in FILE, one step a
 * line: `tap X Y` (pixels), `tap "text"`, `swipe X1 Y1 X2 Y2` (pixels), `type "text"`, `back`, `wait MS`, `away MS`
 * (the app in the background for MS, then back), `shot NAME`; `#` starts a comment. `-Dmyuko.out=DIR` is where the PNGs go (target/start by default).
 * Without a script it takes the splash, passes the new-user guide, takes the home screen, and checks that
 * every definition of the graph resolves and that the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class AppStartRobolectricTest {
    private val out = File(System.getProperty("myuko.out") ?: "target/start").apply { mkdirs() }
    private val screen = AppScreen(System.getProperty("myuko.link")?.let { android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(it)) })

    /** The Application's Koin graph is global: the next Robolectric test starts its own. */
    @After
    fun stopGraph() {
        screen.close()
        org.koin.core.context.stopKoin()
    }

    /** The phone is online over Wi-Fi (AppScreen), and the user has let the app install packages (its manifest asks REQUEST_INSTALL_PACKAGES), so an update's install starts. */
    @Before
    fun installs() = shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)

    @Test
    fun start() {
        val koin = KoinPlatform.getKoin()
        // -Dmyuko.screen=QUALIFIERS holds the phone otherwise, e.g. w640dp-h360dp-land: turned to landscape.
        System.getProperty("myuko.screen")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val host = screen.host
        val script = System.getProperty("myuko.script")?.takeIf { it.isNotBlank() }?.let(::File)
        if (script != null) {
            script.readLines().forEachIndexed { i, line -> step(host, line.substringBefore('#').trim(), i + 1) }
            return
        }
        shot(host, "splash")
        // A first start shows the new-user guide; its button goes on to the home screen, whose search box shows.
        screen.passGuide()
        screen.await("搜索你感兴趣的内容")
        shot(host, "home")
        assertEquals(emptyList<String>(), unresolved(koin))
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
            "wait" -> screen.advance(words[1].toLong())
            "away" -> screen.away(words[1].toLong())
            "shot" -> shot(host, words[1])
            else -> error("line $n: unknown step '${words[0]}'")
        }
        screen.advance(FRAME_MS)
    }

    private fun shot(host: ComposeHostView, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        File(out, "$name.png").writeBytes(host.renderPng(screen.nanoTime))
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
