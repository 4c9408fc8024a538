/*
 * Runs the security attestation coordinator, wired by securityAttestModule inside a real Koin,
 * against a backend server started once for the class. Each test builds its own Koin through
 * koinWith. That Koin supplies a fake integrity inspector (fixed evidence and support flag), a
 * DeviceProvider proxy, per-name settings and an HTTP invoker that records every params string it
 * forwards. Assertions read the recorded requests and the OfficialGuideNotifier's guide state.
 */
package com.yy.myuko.shared.data.security.integrity

import backend.BackendServer
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.security.integrity.di.securityAttestModule
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** The cold-start attestation as securityAttestModule wires it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SecurityAttestRobolectricTest {
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    private val sent = mutableListOf<String>()

    /**
     * Forwards calls to the shared server and records each params string; null params are stored
     * as an empty string.
     */
    private val invoker = StandInClient.overHttp(server) { _, params -> sent += params.orEmpty() }

    // The module's singles live in the module itself, so each Koin is closed before the next one starts.
    private var koin: Koin? = null

    /**
     * Closes whichever Koin the test built last; koinWith has already closed any earlier one.
     */
    @After
    fun closeKoin() {
        koin?.close()
    }

    /**
     * The inspector returns the given evidence and support flag. After building, the previous Koin
     * is closed and replaced, so at most one is open at a time.
     */
    private fun koinWith(request: SecurityAttestRequest?, supported: Boolean = true): Koin = koinApplication {
        val inspector = object : IntegrityInspector {
            override val isSupported = supported
            override suspend fun inspect() = request
        }
        // The proxy answers getDeviceId with "device-1" and returns null for every other method.
        val device = Proxy.newProxyInstance(DeviceProvider::class.java.classLoader, arrayOf(DeviceProvider::class.java)) { _, m, _ ->
            if (m.name == "getDeviceId") "device-1" else null
        } as DeviceProvider
        val factory = StandInClient.storePerNameSettings()
        modules(module {
            single<SemanticInvoker> { invoker }
            single<Settings.Factory> { factory }
            single<IntegrityInspector> { inspector }
            single<DeviceProvider> { device }
        }, securityAttestModule)
    }.koin.also { koin?.close(); koin = it }

    /**
     * Only rootDetected changes between tests; every other positional field stays empty, false or
     * the fixed strings shown.
     */
    private fun evidence(rootDetected: Boolean) = SecurityAttestRequest(
        emptyList(), false, rootDetected, false, emptyList(), "", "", false, false, false, false, "", "unavailable", "com.yy.myuko",
    )

    @Test
    fun tamperedReportRaisesTheOfficialGuideOnceAndFillsTheDeviceId() = runBlocking {
        // Rooted evidence is the case that should trigger the guide.
        val koin = koinWith(evidence(rootDetected = true))
        val coordinator = koin.get<SecurityAttestCoordinator>()
        // The second call must not send again: exactly one request is expected.
        coordinator.runOnce()
        coordinator.runOnce()
        assertEquals(1, sent.size)
        // Spaces are removed before matching, so the JSON formatting does not matter. The device
        // id must come from the DeviceProvider.
        assertEquals(true, sent.single().replace(" ", "").contains("\"deviceId\":\"device-1\""))
        assertEquals("https://myuko.example/", koin.get<OfficialGuideNotifier>().guide.value?.officialUrl)
    }

    @Test
    fun cleanOrUnsupportedReportsRaiseNoGuide() = runBlocking {
        // Clean evidence still sends one report but raises no guide.
        val clean = koinWith(evidence(rootDetected = false))
        clean.get<SecurityAttestCoordinator>().runOnce()
        assertNull(clean.get<OfficialGuideNotifier>().guide.value)

        // Building this Koin closes the clean one. An unsupported inspector sends nothing, so the
        // count stays at the clean run's one.
        val unsupported = koinWith(evidence(rootDetected = true), supported = false)
        unsupported.get<SecurityAttestCoordinator>().runOnce()
        assertEquals(1, sent.size)
        assertNull(unsupported.get<OfficialGuideNotifier>().guide.value)
    }

    companion object {
        /**
         * One server for the whole class, started before any test builds its invoker.
         */
        private val server = BackendServer()

        @JvmStatic @BeforeClass fun start() { server.start() }
        @JvmStatic @AfterClass fun stop() { server.stop() }
    }
}
