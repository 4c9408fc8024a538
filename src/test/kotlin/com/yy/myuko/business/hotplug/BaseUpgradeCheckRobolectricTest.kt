/*
 * Runs the hotplug update check against a local BackendServer whose seed data gains an upgrade
 * entry of a chosen version. check builds the request from the app context and sends it through
 * HotplugClient. HotplugDecisionPolicy then decides the manual base action. The tests compare that
 * action with the app's version and, when an upgrade is offered, download its package and check
 * its size.
 */
package com.yy.myuko.business.hotplug

import backend.BackendServer
import com.yy.myuko.business.hotplug.core.HotplugClient
import com.yy.myuko.business.hotplug.core.HotplugDecisionPolicy
import com.yy.myuko.business.hotplug.core.awaitTerminal
import com.yy.myuko.business.hotplug.core.downloadToPath
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.util.patchCheckRequest
import com.yy.myuko.component.ktor.PlatformHttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings page's update check (`patch/check`, manual base decision) against the stand-in with a seed upgrade. */
@RunWith(RobolectricTestRunner::class)
class BaseUpgradeCheckRobolectricTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun check(upgradeVersion: String): Pair<BackendServer, PatchAction> {
        // The seed file is one JSON object. Dropping its final brace and appending a hotplug field
        // that ends in three braces (upgrade, hotplug, outer object) keeps it valid while adding
        // the upgrade.
        val seed = BackendServer::class.java.getResource("/backend/seed.json")!!.readText().trimEnd().removeSuffix("}") +
            """, "hotplug": {"upgrade": {"id": "u1", "version": "$upgradeVersion", "desc": "新版本"}}}"""
        val server = BackendServer(seed).apply { start() }
        val client = PlatformHttpClient {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            // Relative request paths used by HotplugClient resolve under /hotplug/ on the local
            // server.
            defaultRequest { url(server.baseUrl + "/hotplug/") }
        }
        return runBlocking {
            val request = context.patchCheckRequest("")
            val response = HotplugClient(client).check(request).getOrNull()!!
            // Both getOrNull results are forced with !!, so a failed check or decision fails the
            // test with a NullPointerException instead of an assert.
            server to HotplugDecisionPolicy().decideManualBase(request, response).getOrNull()!!
        }
    }

    @Test
    fun anUpgradeBelowTheAppsVersionIsNotOffered() {
        val (server, action) = check("1.0.3")
        server.stop()
        assertEquals(PatchAction.NoUpdate, action)
    }

    @Test
    fun aNewerUpgradeIsOfferedAndItsPackageDownloads() {
        val (server, action) = check("1.0.18")
        val upgrade = (action as PatchAction.BaseApkUpdate).upgradePackage
        val path = File(context.cacheDir, "base_test.apk").path
        val event = runBlocking { downloadToPath(upgrade.downloadUrl, path, upgrade.fileMd5, upgrade.downloadMode, upgrade.fileSize).awaitTerminal() }
        // The server is stopped only after the download has reached its terminal event.
        server.stop()
        assertTrue("$event", event is DownloadEvent.Success)
        assertEquals(upgrade.fileSize, File(path).length())
    }
}
