/*
 * Tests ad start-up through InitAdvertisingUseCase and the coordinator around it. A scripted
 * invoker answers each op with a status and body for AdApi. A recording SDK initializer, an empty
 * preload pool and an in-memory boot cache stand in for the device side. After a run the tests
 * check AdvertisingState, which app ids were started and what the boot cache holds. Other tests
 * check the global deny memo and a preload abandoned while it is still loading.
 */
package com.yy.myuko.shared.domain.ad.usecase

import arrow.core.left
import backend.BackendServer
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.ad.AdRepositoryImpl
import com.yy.myuko.shared.data.ad.api.AdApi
import com.yy.myuko.shared.domain.ad.AdBootPrewarm
import com.yy.myuko.shared.domain.ad.AdBootSplashSignal
import com.yy.myuko.shared.domain.ad.AdClientInitializer
import com.yy.myuko.shared.domain.ad.AdGateDenyMemo
import com.yy.myuko.shared.domain.ad.AdInitStatus
import com.yy.myuko.shared.domain.ad.AdPreloadPort
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdSlotsBootCache
import com.yy.myuko.shared.domain.ad.AdSlotsBootSnapshot
import com.yy.myuko.shared.domain.ad.AdvertisingState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Ad start-up: slots fetched over the ad API, the SDK started with their app id, the boot cache refreshed. */
class InitAdvertisingUseCaseTest {
    /**
     * One task_reward slot with placement p1 and app id app-1; its app id is what starts the SDK.
     */
    private val slotsBody =
        """{"slots":[{"code":"task_reward","placementId":"p1","appSdkId":"app-1","adType":1,"shouldShow":true,"remainingToday":3}]}"""

    /**
     * Only the op is passed to answer; every other argument is ignored.
     */
    private fun invoker(answer: (String) -> Pair<Int, String>) = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            val (status, body) = answer(op)
            return RdicResponse(status, body)
        }
    }

    private class Initializer(private val ok: Boolean) : AdClientInitializer {
        val started = mutableListOf<String>()
        /**
         * Records the app id before returning the fixed result, so failed starts are recorded too.
         */
        override suspend fun init(appId: String): Boolean = ok.also { started += appId }
        override fun isSupported(): Boolean = true
    }

    /**
     * Loads nothing and is never ready, so preloading adds no state.
     */
    private object NoPool : AdPreloadPort {
        override suspend fun preload(placementIds: Collection<String>): Set<String> = emptySet()
        override fun isReady(placementId: String): Boolean = false
        override suspend fun drop(placementIds: Collection<String>) {}
    }

    private class MemoryCache : AdSlotsBootCache {
        var snapshot: AdSlotsBootSnapshot? = null
        override fun read(): AdSlotsBootSnapshot? = snapshot
        override fun write(snapshot: AdSlotsBootSnapshot) {
            this.snapshot = snapshot
        }
    }

    @Test
    fun slotsWithAnAppIdStartTheSdkAndFillTheBootCache() = runBlocking {
        val state = AdvertisingState()
        val initializer = Initializer(ok = true)
        val coordinator = AdPreloadCoordinator(NoPool, { null })
        val gate = AdSdkReadyGate(state, initializer)
        val cache = MemoryCache()
        // The prewarm reports owner "u1" and is always eligible; its snapshot is what lands in the
        // cache.
        val prewarm = AdBootPrewarm(cache, gate, coordinator, AdBootSplashSignal(), userId = { "u1" }, currentEligible = { true })
        // Only ad.slots succeeds; any other op gets a 404.
        val repository = AdRepositoryImpl(AdApi(invoker { op -> if (op == "ad.slots") 200 to slotsBody else 404 to "{}" }))

        InitAdvertisingUseCase(repository, state, initializer, coordinator, gate, prewarm)()

        // The SDK is started exactly once, with the slot's app id.
        assertEquals(listOf("app-1"), initializer.started)
        assertEquals(AdInitStatus.Ready, state.initStatus.value)
        assertEquals("app-1", state.appSdkId)
        assertEquals("u1", cache.snapshot?.ownerUserId)
        // The cached snapshot keeps the slot's placement id and the prewarm's owner.
        assertEquals(listOf("p1"), cache.snapshot?.slots?.map { it.placementId })
    }

    @Test
    fun theBackendStandInDeliversNoSlotsSoAdsAreUnavailable() = runBlocking {
        // The server is never started; answer is called directly for each op.
        val server = BackendServer()
        val state = AdvertisingState()
        val initializer = Initializer(ok = true)
        val coordinator = AdPreloadCoordinator(NoPool, { null })
        val repository = AdRepositoryImpl(AdApi(invoker { op -> server.answer(op, "{}", null) }))

        // A null prewarm is allowed; without slots from the server the SDK is never started.
        InitAdvertisingUseCase(repository, state, initializer, coordinator, AdSdkReadyGate(state, initializer), null)()

        assertEquals(AdInitStatus.Unavailable, state.initStatus.value)
        assertEquals(emptyList<String>(), initializer.started)
    }

    @Test
    fun aFailedSdkStartLeavesAdsUnavailable() = runBlocking {
        val state = AdvertisingState()
        val initializer = Initializer(ok = false)
        val coordinator = AdPreloadCoordinator(NoPool, { null })
        val repository = AdRepositoryImpl(AdApi(invoker { op -> if (op == "ad.slots") 200 to slotsBody else 404 to "{}" }))

        InitAdvertisingUseCase(repository, state, initializer, coordinator, AdSdkReadyGate(state, initializer), null)()

        assertEquals(AdInitStatus.Unavailable, state.initStatus.value)
        // The app id is not kept when the SDK start fails.
        assertNull(state.appSdkId)
    }

    @Test
    fun aRepeatBootstrapThatLosesTheChannelKeepsBoundAdsReady() = runBlocking {
        val state = AdvertisingState()
        val initializer = Initializer(ok = true)
        val coordinator = AdPreloadCoordinator(NoPool, { null })
        val gate = AdSdkReadyGate(state, initializer)
        val online = AdRepositoryImpl(AdApi(invoker { op -> if (op == "ad.slots") 200 to slotsBody else 404 to "{}" }))
        // The first run binds the SDK through the gate and leaves the state Ready.
        InitAdvertisingUseCase(online, state, initializer, coordinator, gate, null)()
        // Delegates every call to online except getSlots, which fails as if there were no
        // connection.
        val offline = object : AdRepository by online {
            override suspend fun getSlots(slotCode: String?) = GenericError.Network.NoConnection.left()
        }

        // Shares state and gate with the first run; a failed slot fetch must not undo Ready.
        InitAdvertisingUseCase(offline, state, initializer, coordinator, gate, null)()

        assertEquals(AdInitStatus.Ready, state.initStatus.value)
    }

    @Test
    fun aDeniedSignatureIsRememberedForItsSlot() = runBlocking {
        // AdGateDenyMemo is shared global state, so it is cleared before and after the test.
        AdGateDenyMemo.clear()
        val repository = AdRepositoryImpl(
            AdApi(invoker { op -> if (op == "ad.config") 200 to """{"shouldShow":false,"denyReason":"dailyLimit"}""" else 404 to "{}" }),
        )

        // A refusal still comes back as Right, with shouldShow false.
        val signature = repository.getSignature("task_reward", isVertical = true).getOrNull()!!

        assertEquals(false, signature.shouldShow)
        val now = System.currentTimeMillis()
        // Reading with a 60_000 ms window at the current time returns the stored "dailyLimit".
        assertEquals("dailyLimit", AdGateDenyMemo.rememberedReason("task_reward", 60_000L, now))
        AdGateDenyMemo.clear()
    }

    /** A pool abandoned while a preload runs takes none of what it loaded: that is dropped. */
    @Test
    fun aPreloadThatEndsAfterTheAbandonIsDropped() = runBlocking {
        // Keeps preload suspended until the test completes it.
        val loading = CompletableDeferred<Unit>()
        val dropped = mutableListOf<String>()
        val port = object : AdPreloadPort {
            // Returns every id it was given, but only after loading completes.
            override suspend fun preload(placementIds: Collection<String>): Set<String> = placementIds.toSet().also { loading.await() }
            override fun isReady(placementId: String): Boolean = true
            override suspend fun drop(placementIds: Collection<String>) { dropped += placementIds }
        }
        val coordinator = AdPreloadCoordinator(port, { null })
        coordinator.onSdkReady()
        val refresh = async { coordinator.refresh(listOf("p1")) }
        // Lets the async start and suspend in preload, so the abandon happens mid-load.
        yield()
        coordinator.abandonPool()
        loading.complete(Unit)
        // The loaded p1 is not kept: refresh returns nothing, p1 is dropped and it has no load
        // time.
        assertEquals(emptySet<String>(), refresh.await())
        assertEquals(listOf("p1"), dropped)
        assertNull(coordinator.loadedAtMs("p1"))
    }
}
