/*
 * Checks the AdClientLifecycle state machine: initialize runs the supplied starter at most once
 * per successful config, joins repeats of an equal config, refuses a different one, and allows a
 * fresh attempt after failure. shutdown releases once and moves to a terminal Shutdown state that
 * refuses later calls, even when an initialization finishes during the release. AdRequestValidator
 * is checked as well, placement first and type capability after.
 */
package com.yy.myuko.feature.ad.facade

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdClientLifecycleTest {
    @Test
    fun initializeJoinsEqualConfigRefusesOtherAndRetriesAfterFailure() = runBlocking {
        // Each test builds its own lifecycle on a Default-dispatcher scope, so no state carries
        // over between tests.
        val lifecycle = AdClientLifecycle(CoroutineScope(Dispatchers.Default))
        // Counts how many times a starter really runs, to tell a fresh attempt from a joined one.
        var starts = 0
        val failing = lifecycle.initialize(AdClientConfig("app")) { starts++; Result.failure(IllegalStateException("boom")) }
        assertTrue(failing.isFailure)
        // The starter's failure is stored as Failed with its message wrapped in
        // AdError.Initialization.
        assertEquals(AdClientState.Failed(AdError.Initialization(message = "boom")), lifecycle.state.value)
        // The same config after a failure starts a fresh attempt; a repeat while Ready joins it.
        assertTrue(lifecycle.initialize(AdClientConfig("app")) { starts++; Result.success(Unit) }.isSuccess)
        assertTrue(lifecycle.initialize(AdClientConfig("app")) { starts++; Result.success(Unit) }.isSuccess)
        // One failing start plus one successful start: the repeat while Ready did not run its
        // starter.
        assertEquals(2, starts)
        assertEquals(AdResult.Success(Unit), lifecycle.requireReady())
        // A different config once Ready is refused, and the error is carried inside an
        // AdException.
        val other = lifecycle.initialize(AdClientConfig("other")) { Result.success(Unit) }
        assertEquals(AdError.AlreadyInitialized, (other.exceptionOrNull() as AdException).error)
    }

    @Test
    fun shutdownReleasesOnceAndRefusesLaterCalls() = runBlocking {
        val lifecycle = AdClientLifecycle(CoroutineScope(Dispatchers.Default))
        lifecycle.initialize(AdClientConfig("app")) { Result.success(Unit) }
        var releases = 0
        lifecycle.shutdown { releases++ }
        // The second shutdown finds the client already shut down and does not run its release
        // block.
        lifecycle.shutdown { releases++ }
        assertEquals(1, releases)
        assertEquals(AdClientState.Shutdown, lifecycle.state.value)
        assertEquals(AdResult.Failure(AdError.ClientShutdown), lifecycle.requireReady())
        // Initialization after shutdown fails with ClientShutdown and does not start the client
        // again.
        val late = lifecycle.initialize(AdClientConfig("app")) { Result.success(Unit) }
        assertEquals(AdError.ClientShutdown, (late.exceptionOrNull() as AdException).error)
    }

    @Test
    fun initializationFinishingDuringShutdownKeepsShuttingDown() = runBlocking {
        val lifecycle = AdClientLifecycle(CoroutineScope(Dispatchers.Default))
        // Holds the starter suspended, so that shutdown can begin while initialization is still
        // running.
        val gate = CompletableDeferred<Unit>()
        val init = async { lifecycle.initialize(AdClientConfig("app")) { gate.await(); Result.success(Unit) } }
        // Waiting for Initializing makes sure the starter is running before shutdown is requested.
        lifecycle.state.first { it == AdClientState.Initializing }
        var duringRelease: AdResult<Unit>? = null
        // The release block records what requireReady answers while the release is in progress.
        val shutdown = async { lifecycle.shutdown { duringRelease = lifecycle.requireReady() } }
        // Only once shutdown has taken over is the starter allowed to succeed.
        lifecycle.state.first { it == AdClientState.ShuttingDown }
        gate.complete(Unit)
        shutdown.await()
        init.await()
        // The late success did not bring back a ready client: during release requireReady already
        // answered ClientShutdown.
        assertEquals(AdResult.Failure(AdError.ClientShutdown), duringRelease)
    }

    @Test
    fun validatorChecksPlacementThenCapability() {
        // Only reward ads are supported, and only for loading.
        val rewardOnly = AdCapabilityMatrix(mapOf(AdType.Reward to AdTypeCapabilities(setOf(AdFeature.Load))))
        // A blank placement is refused before the type is looked at, even though reward is
        // supported.
        assertEquals(AdResult.Failure(AdError.InvalidPlacement(" ")), AdRequestValidator.validate(RewardAdRequest(" "), rewardOnly))
        assertEquals(AdResult.Success(Unit), AdRequestValidator.validate(RewardAdRequest("p1"), rewardOnly))
        // A valid placement still fails when the matrix has no entry for the ad type.
        assertEquals(
            AdResult.Failure(AdError.Unsupported(AdType.Splash)),
            AdRequestValidator.validate(SplashAdRequest("p1"), rewardOnly),
        )
    }
}
