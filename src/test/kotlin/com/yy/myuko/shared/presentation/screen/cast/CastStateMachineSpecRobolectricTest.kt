/*
 * Builds a real CastPlaybackSession over a fake TV controller and a fake entitlement repository,
 * then prepares one media request. CastStateMachineSpec is wrapped in a
 * FlowReduxStateMachineFactory so the tests can launch it and dispatch actions. Discovery always
 * yields one fixed device and the local network always reports available, so each test waits for
 * that device, selects it and checks what reached the TV. Entitlement picks the branch: when
 * casting is allowed, the prepared URL is loaded and the state becomes Connected. When it is not,
 * nothing is loaded and the state carries an EntitlementRequired notice.
 */
package com.yy.myuko.shared.presentation.screen.cast

import arrow.core.Either
import arrow.core.right
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.yy.myuko.feature.cast.ssdp.AVTransport
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.Endpoints
import com.yy.myuko.feature.cast.ssdp.KnownDeviceLocation
import com.yy.myuko.feature.cast.upnp.PlaybackProgress
import com.yy.myuko.feature.cast.upnp.TransportState
import com.yy.myuko.feature.cast.upnp.UpnpResult
import com.yy.myuko.shared.domain.cast.CastDeviceController
import com.yy.myuko.shared.domain.cast.CastDeviceQueryResult
import com.yy.myuko.shared.domain.cast.CastEntitlement
import com.yy.myuko.shared.domain.cast.CastEntitlementRepository
import com.yy.myuko.shared.domain.cast.CastEventReporter
import com.yy.myuko.shared.domain.cast.CastHeartbeat
import com.yy.myuko.shared.domain.cast.CastHeartbeatResult
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastSessionNotice
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.CastTargetMedia
import com.yy.myuko.shared.domain.cast.error.CastError
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cast screen's state machine: picking a found TV casts the prepared request, entitlement permitting. */
@RunWith(RobolectricTestRunner::class)
class CastStateMachineSpecRobolectricTest {
    /**
     * Records the URL of every load. Every command succeeds, position and transport state report
     * Unsupported, and volume reads 30. Its own discover returns an empty flow; the spec's
     * discover lambda supplies the device instead.
     */
    private class Tv : CastDeviceController {
        val loads = mutableListOf<String>()
        override fun discover(knownLocations: List<KnownDeviceLocation>): Flow<DeviceInfo> = flowOf()
        /**
         * Maps media to its own URL with type video/mp4, so tv.loads shows exactly which media URL
         * was cast.
         */
        override fun target(media: CastMedia) = CastTargetMedia(media.url, "video/mp4")
        override suspend fun load(device: DeviceInfo, target: CastTargetMedia, title: String, episodeLabel: String): UpnpResult<Unit> {
            loads += target.url
            return UpnpResult.Success(Unit)
        }
        override suspend fun play(device: DeviceInfo): UpnpResult<Unit> = UpnpResult.Success(Unit)
        override suspend fun pause(device: DeviceInfo): UpnpResult<Unit> = UpnpResult.Success(Unit)
        override suspend fun stop(device: DeviceInfo): UpnpResult<Unit> = UpnpResult.Success(Unit)
        override suspend fun seek(device: DeviceInfo, positionMillis: Long): UpnpResult<Unit> = UpnpResult.Success(Unit)
        override suspend fun position(device: DeviceInfo): CastDeviceQueryResult<PlaybackProgress> = CastDeviceQueryResult.Unsupported
        override suspend fun transportState(device: DeviceInfo): CastDeviceQueryResult<TransportState> = CastDeviceQueryResult.Unsupported
        override suspend fun volume(device: DeviceInfo): CastDeviceQueryResult<Int> = CastDeviceQueryResult.Available(30)
        override suspend fun setVolume(device: DeviceInfo, volume: Int): UpnpResult<Unit> = UpnpResult.Success(Unit)
    }

    /**
     * With canCast true, 0 of the 600-unit daily limit is used and 600 remain; with false, 600 are
     * used and 0 remain. heartbeat returns the same result on every call.
     */
    private class Entitlements(private val canCast: Boolean) : CastEntitlementRepository {
        override suspend fun entitlement(): Either<CastError, CastEntitlement> = CastEntitlement(
            canCast = canCast, unlimited = false, dailyLimit = 600, usedToday = if (canCast) 0 else 600,
            remainToday = if (canCast) 600 else 0, isVip = false, vipLevelName = "", action = "",
            watchAdAvailable = false, adTaskCode = "", adRewardMinutes = 0, adDailyLimit = 0,
        ).right()

        override suspend fun heartbeat(heartbeat: CastHeartbeat): Either<CastError, CastHeartbeatResult> =
            CastHeartbeatResult(true, "", 0, 0, 0, 30, 0).right()
    }

    /**
     * Creates a proxy that throws an AssertionError naming the method on any call. It stands
     * behind dependencies the tested path must not use: the play resolver and the auth repository.
     * reified lets the interface class be read from the type argument.
     */
    private inline fun <reified T : Any> untouched(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            throw AssertionError("unexpected call ${method.name}")
        } as T

    /**
     * The only device discovery ever yields. Its udn is the id the connected state is expected to
     * report as currentId.
     */
    private val livingRoom = DeviceInfo(
        udn = "uuid:tv", friendlyName = "客厅电视", manufacturer = "", modelName = "", deviceType = "",
        endpoints = Endpoints(avTransport = AVTransport()), locationUrl = "http://192.168.1.9:49152/description.xml",
    )
    private val tv = Tv()
    private val messages = mutableListOf<String>()
    /**
     * Holds the session built by machine() so that closeSession can close it. It stays null if a
     * test never builds one.
     */
    private var session: CastPlaybackSession? = null

    /**
     * The session must exist before prepare, because the id prepare returns is what the spec is
     * built with. The fallback URL differs from the prepared one, so the load assertion shows the
     * prepared request was used.
     */
    private fun machine(canCast: Boolean): FlowReduxStateMachineFactory<CastState, CastAction> {
        val session = CastPlaybackSession(
            controller = tv, playResolver = untouched(),
            eventReporter = object : CastEventReporter { override fun report(name: String, attributes: Map<String, String>) = Unit },
            entitlementRepo = Entitlements(canCast), authRepository = untouched(), deviceId = null, castDiagSwitch = null,
        ).also { session = it }
        val sessionId = session.prepare(CastMedia(url = "http://cdn/ep1.mp4", title = "第1集"), queue = null)
        val castSpec = CastStateMachineSpec(
            context = null,
            sessionId = sessionId,
            fallbackMedia = CastMedia(url = "http://cdn/fallback.mp4"),
            session = session,
            discover = { _, _ -> flowOf(livingRoom) },
            localNetwork = { flowOf(true) },
            notify = { messages += it },
        )
        // The factory initializes the spec with itself first and only then registers castSpec.spec
        // as its specification.
        return object : FlowReduxStateMachineFactory<CastState, CastAction>() {
            init {
                castSpec.initialize(this)
                spec(castSpec.spec)
            }
        }
    }

    @After
    fun closeSession() {
        session?.close()
    }

    @Test
    fun pickingAFoundTvCastsThePreparedRequest() = runTest {
        val machine = machine(canCast = true).launchIn(backgroundScope)
        val found = machine.state.first { it.devices.isNotEmpty() }.devices.single()
        machine.dispatch(CastAction.SelectDevice(found))
        val connected = machine.state.first { it.sessionState is CastSessionState.Connected }
        // Exactly one load reached the TV, carrying the prepared episode URL.
        assertEquals(listOf("http://cdn/ep1.mp4"), tv.loads)
        assertEquals("uuid:tv", connected.currentId)
        assertEquals(false, connected.isSearching)
        assertTrue(messages.isEmpty())
    }

    @Test
    fun withoutEntitlementNothingIsCastAndTheSheetTakesTheMessage() = runTest {
        val machine = machine(canCast = false).launchIn(backgroundScope)
        val found = machine.state.first { it.devices.isNotEmpty() }.devices.single()
        machine.dispatch(CastAction.SelectDevice(found))
        val blocked = machine.state.first { it.notice is CastSessionNotice.EntitlementRequired }
        // The session stays Disconnected and the TV receives no load. The empty messages list
        // shows the refusal lands in state as a notice rather than through notify.
        assertEquals(CastSessionState.Disconnected, blocked.sessionState)
        assertTrue(tv.loads.isEmpty())
        assertTrue(messages.isEmpty())
    }
}
